/*
 * Four notification-setting flags, read from JSON with optBoolean and Serializable so the session
 * can write them out.
 */
package ae.calvaza.gov.tdrajs.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The user's notification settings (CvSession.preferences), one flag per notification.
 */
public class ActivityStats implements Serializable {

    /**
     * A fixed version id keeps saved copies readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public boolean cvViewed;
    public boolean jobSavedSearches;
    public boolean cvContactsRevealed;
    public boolean cvAppearedInSearches;

    /**
     * Leaves every flag false.
     */
    public ActivityStats() {}

    /**
     * Accepts true/false or "true"/"false". A missing key or any other value leaves the flag false.
     */
    public ActivityStats(JSONObject jsonObject) {
        this.cvViewed = jsonObject.optBoolean("cvViewed");
        this.jobSavedSearches = jsonObject.optBoolean("jobSavedSearches");
        this.cvContactsRevealed = jsonObject.optBoolean("cvContactsRevealed");
        this.cvAppearedInSearches = jsonObject.optBoolean("cvAppearedInSearches");
    }
}
