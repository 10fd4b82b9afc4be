/*
 * Holds the create-CV wizard's answers in three sections, plus the contact fields, and turns them
 * into one JSON object. Each wizard step calls its setter, which replaces that whole section with
 * a new object, so fields are never merged with earlier values. toString builds the JSON from
 * scratch on every call. A section that was never set is written as an empty section whose strings
 * are "" and whose current flag is false, so the server always gets the same set of keys.
 */
package ae.calvaza.gov.tdrajs.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The CV being built by the create-CV wizard (personal info, target job, experience, education).
 * toString() gives the cv_obj JSON that POST /cv/create/ takes.
 */
public class CvBuilder {

    /**
     * Top-level fields, written as countryCode, mobileNumber and visaStatus at the root of the
     * JSON.
     */
    public String visaStatus, countryCode, mobileNumber;

    public CvTargetJob targetJob;
    public CvExperience experience;
    public CvEducation education;

    /**
     * Values are the display strings CVTargetJob saves from its spinners.
     */
    public static class CvTargetJob {
        public String title, location, careerLevel, jobRole, industry;
    }

    /**
     * Year and month fields are stored as text and sent unchanged.
     */
    public static class CvExperience {
        public String startYear, startMonth, endYear, endMonth;
        /** ISO codes of the country and city. */
        public String country, city;
        /** Display names of the country and city, as shown in the spinners. */
        public String province, cityText;
        public String companyName, industry, position, workDescription, jobRole;
        /**
         * True when the job is ongoing; sent as a JSON boolean, not as text.
         */
        public boolean current;
    }

    public static class CvEducation {
        public String degreeCode, institution, completionYear, completionMonth;
        /** ISO codes of the country and city. */
        public String country, city;
        /**
         * Display names that go with the ISO codes above.
         */
        public String countryName, cityName;
    }

    /**
     * Replaces any earlier target job. Null arguments are allowed and are later sent as "".
     */
    public void setTargetJob(String title, String location, String careerLevel, String jobRole, String industry) {
        targetJob = new CvTargetJob();
        targetJob.title = title;
        targetJob.location = location;
        targetJob.careerLevel = careerLevel;
        targetJob.jobRole = jobRole;
        targetJob.industry = industry;
    }

    /**
     * countryName is kept as province and cityName as cityText, the names the experience screen
     * matches against its spinners.
     */
    public void setExperience(String startYear, String startMonth, String endYear, String endMonth,
                              String countryIso, String cityIso, String countryName, String cityName,
                              String companyName, String industry, String position,
                              String workDescription, String jobRole, boolean current) {
        experience = new CvExperience();
        experience.startYear = startYear;
        experience.startMonth = startMonth;
        experience.endYear = endYear;
        experience.endMonth = endMonth;
        experience.country = countryIso;
        experience.city = cityIso;
        experience.province = countryName;
        experience.cityText = cityName;
        experience.companyName = companyName;
        experience.industry = industry;
        experience.position = position;
        experience.workDescription = workDescription;
        experience.jobRole = jobRole;
        experience.current = current;
    }

    /**
     * degree is stored as degreeCode, and year and month as completionYear and completionMonth,
     * the keys used in the JSON.
     */
    public void setEducation(String degree, String institution, String year, String month,
                             String countryIso, String cityIso, String countryName, String cityName) {
        education = new CvEducation();
        education.degreeCode = degree;
        education.institution = institution;
        education.completionYear = year;
        education.completionMonth = month;
        education.country = countryIso;
        education.city = cityIso;
        education.countryName = countryName;
        education.cityName = cityName;
    }

    // A missing value is sent as "", so every key is always present.
    private static String text(String value) {
        return value == null ? "" : value;
    }

    @Override
    public String toString() {
        // Example: a builder where only mobileNumber was set gives countryCode "" and visaStatus
        // "", a targetJob with five empty strings, an experience with empty strings and current
        // false, and an education with empty strings.
        try {
            JSONObject cv = new JSONObject();
            cv.put("countryCode", text(countryCode));
            cv.put("mobileNumber", text(mobileNumber));
            cv.put("visaStatus", text(visaStatus));

            // An unset section is swapped for a new empty one, so the same keys are written either
            // way.
            CvTargetJob t = targetJob != null ? targetJob : new CvTargetJob();
            JSONObject target = new JSONObject();
            target.put("title", text(t.title));
            target.put("location", text(t.location));
            target.put("careerLevel", text(t.careerLevel));
            target.put("jobRole", text(t.jobRole));
            target.put("industry", text(t.industry));
            cv.put("targetJob", target);

            CvExperience e = experience != null ? experience : new CvExperience();
            JSONObject exp = new JSONObject();
            exp.put("startYear", text(e.startYear));
            exp.put("startMonth", text(e.startMonth));
            exp.put("endYear", text(e.endYear));
            exp.put("endMonth", text(e.endMonth));
            exp.put("country", text(e.country));
            exp.put("city", text(e.city));
            exp.put("province", text(e.province));
            exp.put("cityText", text(e.cityText));
            exp.put("companyName", text(e.companyName));
            exp.put("industry", text(e.industry));
            exp.put("position", text(e.position));
            exp.put("workDescription", text(e.workDescription));
            exp.put("jobRole", text(e.jobRole));
            // Put as a boolean; a missing experience gives false.
            exp.put("current", e.current);
            cv.put("experience", exp);

            CvEducation d = education != null ? education : new CvEducation();
            JSONObject edu = new JSONObject();
            edu.put("degreeCode", text(d.degreeCode));
            edu.put("institution", text(d.institution));
            edu.put("completionYear", text(d.completionYear));
            edu.put("completionMonth", text(d.completionMonth));
            edu.put("country", text(d.country));
            edu.put("city", text(d.city));
            edu.put("countryName", text(d.countryName));
            edu.put("cityName", text(d.cityName));
            cv.put("education", edu);

            // The text is compact, with no added whitespace.
            return cv.toString();
        } catch (JSONException e) {
            // put only throws for non-finite numbers, which are never put here.
            return "{}";
        }
    }
}
