/*
 * Serializable summary of one CV, built from a JSON object key by key; a missing or JSON-null key
 * gives an empty string, 0, 0.0 or false instead of throwing.
 */
package ae.calvaza.gov.tdrajs.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CvSummary implements Serializable {

    /**
     * Fixed so that instances serialized earlier still deserialize after recompiling; changing it
     * makes those stored instances unreadable.
     */
    private static final long serialVersionUID = 1593155816026336407L;

    public String cvTitle;
    public String cvHTML;
    public String lastUpdated;
    public int timesViewed;
    public int numTimesCVViewed;
    public int timesSearched;
    public int numTimesCVSearched;
    public int numApplications;
    public double cvSearchRatio;
    public int cvID;
    public boolean isDefault;

    /**
     * Leaves strings null and numbers 0, unlike the JSON constructor's empty-string defaults.
     */
    public CvSummary(){}


    /**
     * A present value of the wrong type, such as non-numeric text for timesViewed, throws; the
     * catch prints it and every later field keeps its Java default, so cvID stays 0 and isDefault
     * stays false.
     */
    public CvSummary(JSONObject jsonObject){
        try {
            if (!jsonObject.isNull("title")) {
                this.cvTitle = jsonObject.getString("title");
            } else {
                this.cvTitle = "";
            }

            if (!jsonObject.isNull("cvHTML")) {
                this.cvHTML = jsonObject.getString("cvHTML");
            } else {
                this.cvHTML = "";
            }

            if (!jsonObject.isNull("lastUpdated")) {
                this.lastUpdated = jsonObject.getString("lastUpdated");
            } else {
                this.lastUpdated = "";
            }

            if (!jsonObject.isNull("timesViewed")) {
                this.timesViewed = jsonObject.getInt("timesViewed");
            } else {
                this.timesViewed = 0;
            }

            if (!jsonObject.isNull("numTimesCVViewed")) {
                this.numTimesCVViewed = jsonObject.getInt("numTimesCVViewed");
            } else {
                this.numTimesCVViewed = 0;
            }

            if (!jsonObject.isNull("timesSearched")) {
                this.timesSearched = jsonObject.getInt("timesSearched");
            } else {
                this.timesSearched = 0;
            }

            if (!jsonObject.isNull("numTimesCVSearched")) {
                this.numTimesCVSearched = jsonObject.getInt("numTimesCVSearched");
            } else {
                this.numTimesCVSearched = 0;
            }

            if (!jsonObject.isNull("numApplications")) {
                this.numApplications = jsonObject.getInt("numApplications");
            } else {
                this.numApplications = 0;
            }

            if (!jsonObject.isNull("cvSearchRatio")) {
                // getDouble also accepts a whole number, so 3 is stored as 3.0.
                this.cvSearchRatio = jsonObject.getDouble("cvSearchRatio");
            } else {
                this.cvSearchRatio = 0.0;
            }

            //cvId
            if (!jsonObject.isNull("cvID")) {
                this.cvID = jsonObject.getInt("cvID");
            } else {
                this.cvID = 0;
            }
            //isDefault
            if (!jsonObject.isNull("isDefault")) {
                this.isDefault = jsonObject.getBoolean("isDefault");
            } else {
                this.isDefault = false;
            }
        } catch (JSONException e){
            e.printStackTrace();
        }
    }
}
