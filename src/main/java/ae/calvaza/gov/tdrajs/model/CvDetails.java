/*
 * Holds one CV's details and fills them from the JSON text given to populateFromJson; other code
 * reads them back through the getters or overwrites them through the setters. Parsing writes
 * fields in a fixed order, so a JSONException partway through leaves earlier fields set and later
 * ones at their previous values, which are null or 0 on a new object. Experience and education are
 * flattened to a single entry each.
 */
package ae.calvaza.gov.tdrajs.model;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CvDetails {

    /**
     * Dates are stored as "month/year" text and locations as "country,city,area" text, each joined
     * from separate JSON keys.
     */
    private String cvTitle, phoneArea, phoneNumber, lastSalary, targetLocations, educationEnd, institution, educationLocation, major,
            companyName, experienceEnd, position, experienceLocation, experienceStart, description;
    /**
     * cvId has no setter and changes only through populateFromJson.
     */
    private int industryId, careerLevel, visaStatus, salaryCurrency, rolesList, degreeId, cvId;

    /**
     * Every key read here must be present, since getString, getInt and getJSONObject throw on a
     * missing key; cv_experiences and cv_education must be JSON objects whose values are
     * themselves entry objects.
     */
    public void populateFromJson(String json) {

        // run() is called directly rather than start(), so parsing happens on the calling thread
        // and all fields are set once this method returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    JSONObject result = new JSONObject(json);

                    // cv_id is read first, so a missing cv_id stops parsing before any other field
                    // is set.
                    cvId = result.getInt("cv_id");
                    setCvTitle(result.getString("cv_title"));

                    String cellPhone = result.getString("cell_phone");
                    // An empty cell_phone leaves phoneArea and phoneNumber unchanged.
                    if (!cellPhone.isEmpty()) {
                        // "@" separates the area code from the number, so "12@3456789" gives area
                        // "12" and number "3456789", and "12@" an empty number. Text after a second
                        // "@" is dropped.
                        if (cellPhone.contains("@")) {
                            // The limit of -1 keeps a trailing empty string, so "12@" yields two
                            // parts and phoneSplit[1] exists; the default split would yield one
                            // part and the index would throw.
                            String[] phoneSplit = result.getString("cell_phone").split("@", -1);
                            setPhoneArea(phoneSplit[0]);
                            setPhoneNumber(phoneSplit[1]);
                        } else {
                            // With no "@", length decides: "1234567" has more than four characters
                            // and becomes the number, while "123" becomes the area; the other
                            // phone field is not touched.
                            if (cellPhone.length() > 4)
                                setPhoneNumber(cellPhone);
                            else
                                setPhoneArea(cellPhone);
                        }
                    }
                    setLastSalary(result.getString("last_salary_value"));
                    setCareerLevel(result.getInt("career_level_org"));
                    setTargetLocations(result.getString("cv_trgt_locations_org"));

                    // visa_status_org may be text or a number. Empty text counts as 0 and "3"
                    // parses to 3. Non-numeric text throws NumberFormatException, which the
                    // JSONException catch does not take, so it propagates out of populateFromJson.
                    if (result.get("visa_status_org") instanceof String)
                        setVisaStatus(Integer.parseInt(result.getString("visa_status_org").isEmpty() ? "0" : result.getString("visa_status_org")));
                    else
                        setVisaStatus(result.getInt("visa_status_org"));

                    setSalaryCurrency(result.getInt("last_salary_currency_org"));

                    // every entry is read, so the last experience wins
                    JSONObject experiences = result.getJSONObject("cv_experiences");
                    Iterator<String> experiencesKeys = experiences.keys();
                    String expKey;
                    JSONObject singleExperience;

                    // An empty cv_experiences object leaves all experience fields, industryId and
                    // rolesList as they were.
                    while (experiencesKeys.hasNext()) {
                        expKey = experiencesKeys.next();
                        singleExperience = experiences.getJSONObject(expKey);

                        setExperienceStart(singleExperience.getString("start_month") + "/" + singleExperience.getString("start_year"));
                        setExperienceEnd(singleExperience.getString("end_month") + "/" + singleExperience.getString("end_year"));
                        setCompanyName(singleExperience.getString("company_name"));
                        setPosition(singleExperience.getString("position"));
                        setDescription(singleExperience.getString("description"));
                        // Parts are joined without trimming or skipping, so country "A" with an
                        // empty city and an empty area gives "A,,".
                        setExperienceLocation(singleExperience.getString("country") + "," + singleExperience.getString("city") + "," + singleExperience.getString("area"));
                        setIndustryId(singleExperience.getInt("industry_id_org"));
                        setRolesList(singleExperience.getInt("roles_list_org"));
                    }

                    // Reached only if every experience entry parsed; as with experiences, each
                    // entry overwrites the previous one, so the last one read is kept.
                    JSONObject education = result.getJSONObject("cv_education");
                    Iterator<String> eduKeys = education.keys();

                    String eduKey;
                    JSONObject singleEdu;
                    while (eduKeys.hasNext()) {
                        eduKey = eduKeys.next();
                        singleEdu = education.getJSONObject(eduKey);

                        setInstitution(singleEdu.getString("institution"));
                        setEducationEnd(singleEdu.getString("end_month") + "/" + singleEdu.getString("end_year"));
                        setMajor(singleEdu.getString("major"));
                        setEducationLocation(singleEdu.getString("country") + "," + singleEdu.getString("city") + "," + singleEdu.getString("area"));
                        setDegreeId(singleEdu.getInt("degree_org"));
                    }


                } catch (JSONException e) {
                    // The exception is printed and swallowed, so callers get no signal that the
                    // object is only partly filled.
                    e.printStackTrace();
                }
            }
        }).run();

    }

    public void setCareerLevel(int careerLevel) {
        this.careerLevel = careerLevel;
    }

    public void setIndustryId(int industryId) {
        this.industryId = industryId;
    }

    public void setCvTitle(String cvTitle) {
        this.cvTitle = cvTitle;
    }

    public void setEducationEnd(String educationEnd) {
        this.educationEnd = educationEnd;
    }

    public void setDegreeId(int degreeId) {
        this.degreeId = degreeId;
    }

    public void setInstitution(String institution) {
        this.institution = institution;
    }

    public void setEducationLocation(String educationLocation) {
        this.educationLocation = educationLocation;
    }

    public void setMajor(String major) {
        this.major = major;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setExperienceEnd(String experienceEnd) {
        this.experienceEnd = experienceEnd;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setExperienceLocation(String experienceLocation) {
        this.experienceLocation = experienceLocation;
    }

    public void setExperienceStart(String experienceStart) {
        this.experienceStart = experienceStart;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setRolesList(int rolesList) {
        this.rolesList = rolesList;
    }

    public void setSalaryCurrency(int salaryCurrency) {
        this.salaryCurrency = salaryCurrency;
    }

    public void setLastSalary(String lastSalary) {
        this.lastSalary = lastSalary;
    }

    public void setPhoneArea(String phoneArea) {
        this.phoneArea = phoneArea;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setTargetLocations(String targetLocations) {
        this.targetLocations = targetLocations;
    }

    public void setVisaStatus(int visaStatus) {
        this.visaStatus = visaStatus;
    }


    public int getCareerLevel() {
        return careerLevel;
    }

    public int getIndustryId() {
        return industryId;
    }


    /**
     * Stays 0 until populateFromJson reads cv_id.
     */
    public int getCvId() {
        return cvId;
    }

    public String getCvTitle() {
        return cvTitle;
    }

    public String getEducationEnd() {
        return educationEnd;
    }

    public int getDegreeId() {
        return degreeId;
    }

    public String getInstitution() {
        return institution;
    }

    public String getEducationLocation() {
        return educationLocation;
    }

    public String getMajor() {
        return major;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getExperienceEnd() {
        return experienceEnd;
    }

    public String getPosition() {
        return position;
    }

    public String getExperienceLocation() {
        return experienceLocation;
    }

    public String getExperienceStart() {
        return experienceStart;
    }

    public String getDescription() {
        return description;
    }

    public int getRolesList() {
        return rolesList;
    }

    public int getSalaryCurrency() {
        return salaryCurrency;
    }

    public String getLastSalary() {
        return lastSalary;
    }

    public String getPhoneArea() {
        return phoneArea;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getTargetLocations() {
        return targetLocations;
    }

    public int getVisaStatus() {
        return visaStatus;
    }
}
