/*
 * Serializable job listing filled from a JSON object one key at a time, with "", 0 or false for a
 * key that is missing or JSON null. Some keys differ from the field names: postedOn fills
 * postedOnDate, appliedOnDate fills appliedDate, and isExternal fills IsExternal. companyLogoImg,
 * tempAdStatus and friendsWorking are not set by the constructor.
 */
package ae.calvaza.gov.tdrajs.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class JobPosting implements Serializable {

    /**
     * Fixed serial number, so stored instances keep deserializing as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 3243137432698035676L;

    public String jobTitle;
    public String companyName;
    public String region;
    public String jobDescription;
    public String postedOnDate;
    public String appliedDate;
    public String companyLogo;
    public String jobStatus;

    public boolean alreadyApplied;
    public boolean webApplyOnly;
    public int jobID;
    public int otherApplicationsCount;
    public boolean tempAdStatus;
    public int viewedApplications;
    public boolean isMyApplicationViewed;
    public int myCvRank;
    public int cvRelevance;
    public int questionnaireStatus;
    public int highlightStatus;
    public byte[] companyLogoImg;
    public boolean IsExternal;
    public String ExternalUrl;
    /**
     * Both have initializers; the constructor overwrites hasTranslation, while friendsWorking
     * keeps 0.
     */
    public int friendsWorking = 0;
    public boolean hasTranslation = false;

    /**
     * Keys are read in the order below. A present value of the wrong type throws, the catch prints
     * it, and every later field keeps its Java default, with null rather than "" for strings. For
     * example, non-numeric text under jobID leaves jobTitle through webApplyOnly set and
     * ExternalUrl null.
     */
    public JobPosting(JSONObject jsonObject){
        try {
            //jobTitle
            if (!jsonObject.isNull("jobTitle")) {
                // replace matches the text literally rather than as a regex, and it removes every
                // occurrence from the title.
                this.jobTitle = jsonObject.getString("jobTitle").replace("\\u93\n","");
            } else {
                this.jobTitle = "";
            }
            //companyName
            if (!jsonObject.isNull("companyName")) {
                this.companyName = jsonObject.getString("companyName");
            } else {
                this.companyName = "";
            }
            //region
            if (!jsonObject.isNull("region")) {
                this.region = jsonObject.getString("region");
            } else {
                this.region = "";
            }
            //jobDescription
            if (!jsonObject.isNull("jobDescription")) {
                this.jobDescription = jsonObject.getString("jobDescription");
            } else {
                this.jobDescription = "";
            }
            //postedOnDate
            if (!jsonObject.isNull("postedOn")) {
                // The JSON key is postedOn, without the Date suffix of the field.
                this.postedOnDate = jsonObject.getString("postedOn");
            } else {
                this.postedOnDate = "";
            }
            //appliedDate
            if (!jsonObject.isNull("appliedOnDate")) {
                this.appliedDate = jsonObject.getString("appliedOnDate");
            } else {
                this.appliedDate = "";
            }
            //companyLogo
            if (!jsonObject.isNull("companyLogo")) {
                this.companyLogo = jsonObject.getString("companyLogo");
            } else {
                this.companyLogo = "";
            }
            //jobStatus
            if (!jsonObject.isNull("jobStatus")) {
                this.jobStatus = jsonObject.getString("jobStatus");
            } else {
                this.jobStatus = "";
            }
            //alreadyApplied
            if (!jsonObject.isNull("alreadyApplied")) {
                // getBoolean needs a boolean value; a number such as 1 here throws and ends
                // parsing.
                this.alreadyApplied = jsonObject.getBoolean("alreadyApplied");
            } else {
                this.alreadyApplied = false;
            }
            //webApplyOnly
            if (!jsonObject.isNull("webApplyOnly")) {
                this.webApplyOnly = jsonObject.getBoolean("webApplyOnly");
            } else {
                this.webApplyOnly = false;
            }
            //jobID
            if (!jsonObject.isNull("jobID")) {
                // A missing key also gives 0, so an ID of 0 cannot be told apart from a listing
                // with no ID.
                this.jobID = jsonObject.getInt("jobID");
            } else {
                this.jobID = 0;
            }
            //otherApplicationsCount
            if (!jsonObject.isNull("otherApplicationsCount")) {
                this.otherApplicationsCount = jsonObject.getInt("otherApplicationsCount");
            } else {
                this.otherApplicationsCount = 0;
            }
            //viewedApplications
            if (!jsonObject.isNull("viewedApplications")) {
                this.viewedApplications = jsonObject.getInt("viewedApplications");
            } else {
                this.viewedApplications = 0;
            }
            //isMyApplicationViewed
            if (!jsonObject.isNull("isMyApplicationViewed")) {
                this.isMyApplicationViewed = jsonObject.getBoolean("isMyApplicationViewed");
            } else {
                this.isMyApplicationViewed = false;
            }
            //myCvRank
            if (!jsonObject.isNull("myCvRank")) {
                this.myCvRank = jsonObject.getInt("myCvRank");
            } else {
                this.myCvRank = 0;
            }
            //cvRelevance
            if (!jsonObject.isNull("cvRelevance")) {
                this.cvRelevance = jsonObject.getInt("cvRelevance");
            } else {
                this.cvRelevance = 0;
            }
            //questionnaireStatus
            if (!jsonObject.isNull("questionnaireStatus")) {
                this.questionnaireStatus = jsonObject.getInt("questionnaireStatus");
            } else {
                this.questionnaireStatus = 0;
            }
            if (!jsonObject.isNull("highlightStatus")) {
                this.highlightStatus = jsonObject.getInt("highlightStatus");
            } else {
                this.highlightStatus = 0;
            }
            if (!jsonObject.isNull("isExternal")) {
                // The value is read as text, so only "1" gives true; "0", "true" or "" give false.
                this.IsExternal = jsonObject.getString("isExternal").equals("1");
            } else {
                this.IsExternal = false;
            }
            if (!jsonObject.isNull("hasTranslation")) {
                this.hasTranslation = jsonObject.getBoolean("hasTranslation");
            } else {
                this.hasTranslation = false;
            }
            //ExternalUrl
            if (!jsonObject.isNull("ExternalUrl")) {
                // The key is looked up with a capital E, unlike isExternal, so the JSON must use
                // that exact spelling.
                this.ExternalUrl = jsonObject.getString("ExternalUrl");
            } else {
                this.ExternalUrl = "";
            }
        } catch (JSONException e) {
            // Only the trace is printed; the half-filled object is still returned to the caller of
            // the constructor.
            e.printStackTrace();
        }

    }
}
