/*
 * A saved job alert or a recent search, filled from JSON with missing values turned into "" or 0.
 * It is Serializable so the session can keep lists of them in files.
 */
package ae.calvaza.gov.tdrajs.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A saved job alert (from "jobAlerts") or a recent search recorded by JobsList. CvSession keeps
 * both lists in files. region holds a country ISO code.
 */
public class SearchAlert implements Serializable {

    private static final long serialVersionUID = 1L;

    public int alertID;
    /**
     * Defaults of "" keep these fields non-null for alerts made with the no-argument constructor.
     */
    public String alertName = "";
    public String searchKey = "";
    public String region = "";
    public String lastRunDate = "";
    public int newResults;
    public int totalResults;

    public SearchAlert() {}

    /**
     * A missing or null key gives "" or 0. Numbers may also come as numeric strings.
     */
    public SearchAlert(JSONObject jsonObject) {
        this.alertID = jsonObject.optInt("alertID");
        // isNull is checked first because optString would give the text "null" for a JSON null.
        this.alertName = jsonObject.isNull("alertName") ? "" : jsonObject.optString("alertName");
        this.searchKey = jsonObject.isNull("searchKey") ? "" : jsonObject.optString("searchKey");
        this.region = jsonObject.isNull("region") ? "" : jsonObject.optString("region");
        this.lastRunDate = jsonObject.isNull("lastRunDate") ? "" : jsonObject.optString("lastRunDate");
        this.newResults = jsonObject.optInt("newResults");
        this.totalResults = jsonObject.optInt("totalResults");
    }
}
