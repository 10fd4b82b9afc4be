/*
 * Holds the option lists for CV forms (visas, industries, job roles, target locations, career
 * levels, degrees) in one shared instance, filled from a JSON document. parse reads the
 * "cvItemsList" object and wraps each array that is present in its list class. An array is only
 * turned into parallel name and value lists the first time getDisplayNames runs on that list. The
 * manager's getters return null for a list that was absent or not yet parsed, and a list's
 * getValueFor needs getDisplayNames to have run first, because displayNames stays null until then.
 */
package ae.calvaza.gov.tdrajs.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CvItemsManager {
    /**
     * Created on the first getInstance call and then shared by every caller.
     */
    private static CvItemsManager instance = null;
    public IndustryList industries;
    public VisaList visas;
    public TargetLocationList targetLocations;
    public JobRoleList jobRoles;
    public CareerLevelList careerLevels;
    public DegreeList degrees;

    /**
     * Set only after a parse finishes without a JSONException; once true, later parse calls return
     * at once, so new JSON cannot replace the lists.
     */
    private boolean loaded = false;

    private CvItemsManager() {

    }

    public static CvItemsManager getInstance() {
        if (instance == null) {
            instance = new CvItemsManager();
        }
        return instance;
    }

    /**
     * Each getter below returns a new copy of the display names, or null when that key was missing
     * from the parsed JSON or parse has not run.
     */
    public ArrayList<String> getCareerLevels() {
        if (careerLevels != null) {
            return careerLevels.getDisplayNames();
        }
        return null;
    }

    public ArrayList<String> getDegrees() {
        if (degrees != null) {
            return degrees.getDisplayNames();
        }
        return null;
    }

    public ArrayList<String> getIndustries() {
        if (industries != null) {
            return industries.getDisplayNames();
        }
        return null;
    }

    public ArrayList<String> getJobRoles() {
        if (jobRoles != null) {
            return jobRoles.getDisplayNames();
        }
        return null;
    }

    public ArrayList<String> getTargetLocations() {
        if (targetLocations != null) {
            return targetLocations.getDisplayNames();
        }
        return null;
    }

    public ArrayList<String> getVisas() {
        if (visas != null) {
            return visas.getDisplayNames();
        }
        return null;
    }

    public void parse(String json) {
        if (loaded) {
            return;
        }
        try {
            JSONObject root = new JSONObject(json);
            // A missing or non-object "cvItemsList" throws JSONException, which leaves loaded
            // false so a later parse call can try again.
            JSONObject lists = root.getJSONObject("cvItemsList");
            if (lists == null)
                return;
            // Each key is optional, and an absent key leaves its field unchanged. The arrays are
            // kept as raw JSON and only read when their names are first requested. Keys such as
            // "targetlocList" and "careerLevel" must match the incoming JSON exactly.
            if (lists.has("visaList")) {
                JSONArray array = lists.getJSONArray("visaList");
                visas = new VisaList(array);
            }
            if (lists.has("industryList")) {
                JSONArray array = lists.getJSONArray("industryList");
                industries = new IndustryList(array);
            }
            if (lists.has("jobRoleList")) {
                JSONArray array = lists.getJSONArray("jobRoleList");
                jobRoles = new JobRoleList(array);
            }
            if (lists.has("targetlocList")) {
                JSONArray array = lists.getJSONArray("targetlocList");
                targetLocations = new TargetLocationList(array);
            }
            if (lists.has("careerLevel")) {
                JSONArray array = lists.getJSONArray("careerLevel");
                careerLevels = new CareerLevelList(array);
            }
            if (lists.has("degreesList")) {
                JSONArray array = lists.getJSONArray("degreesList");
                degrees = new DegreeList(array);
            }


        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        loaded = true;

    }

    public boolean isParsed() {
        return this.loaded;
    }


    /**
     * Wraps one JSON array of objects with "displayName" and "value" and builds two parallel lists
     * from it on demand. The five list classes below use the same code for their own arrays.
     */
    public class VisaList {
        /**
         * Both lists stay the same length, and index i of displayNames pairs with index i of
         * values.
         */
        ArrayList<String> displayNames, values;

        JSONArray json;

        public VisaList(JSONArray json) {
            this.json = json;
        }

        /**
         * The first call builds both lists and drops the JSON, and later calls reuse them. The
         * caller gets a clone, so changing the returned list does not alter the list getValueFor
         * searches.
         */
        public ArrayList<String> getDisplayNames() {
            if (displayNames == null) {
                displayNames = new ArrayList<String>();
                values = new ArrayList<String>();

                for (int i = 0; i < json.length(); i++) {
                    try {
                        JSONObject obj = json.getJSONObject(i);
                        // An entry without "displayName" is skipped entirely and adds no value,
                        // which keeps the two lists aligned. A missing "value" is stored as "" so
                        // the name still has a partner. Example:
                        // [{displayName:"A",value:"1"},{value:"2"},{displayName:"B"}] gives names
                        // [A, B] and values [1, ""].
                        if (obj.has("displayName")) {
                            displayNames.add(obj.getString("displayName"));
                            if (obj.has("value")) {
                                values.add(obj.getString("value"));
                            } else {
                                values.add("");
                            }
                        }
                    } catch (
                            JSONException e) {
                        // An element that is not a JSON object is logged and skipped, and the loop
                        // moves on to the next index.
                        e.printStackTrace();
                    }
                }

                // Dropping the array frees it once the lists are built; the displayNames null
                // check above is what prevents a second build.
                json = null;

            }
            // clone returns Object, hence the cast; it is a shallow copy, which is enough because
            // the Strings inside cannot change.
            return (ArrayList<String>) displayNames.clone();

        }

        /**
         * Returns the value paired with a display name. With duplicate names, indexOf picks the
         * first one. It returns null for an unknown name, which differs from "" for a known name
         * that had no "value".
         */
        public String getValueFor(String display) {

            int idx = displayNames.indexOf(display);
            if (idx >= 0)
                return values.get(idx);


            return null;
        }
    }

    /**
     * Builds its lists on first read and answers lookups exactly as VisaList does, for the
     * industry array.
     */
    public class IndustryList {
        ArrayList<String> displayNames, values;
        JSONArray json;

        public IndustryList(JSONArray json) {
            this.json = json;
        }

        public ArrayList<String> getDisplayNames() {
            if (displayNames == null) {
                displayNames = new ArrayList<String>();
                values = new ArrayList<String>();
                for (int i = 0; i < json.length(); i++) {
                    try {
                        JSONObject obj = json.getJSONObject(i);
                        if (obj.has("displayName")) {
                            displayNames.add(obj.getString("displayName"));
                            if (obj.has("value")) {
                                values.add(obj.getString("value"));
                            } else {
                                values.add("");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                json = null;

            }
            return (ArrayList<String>) displayNames.clone();

        }

        /**
         * Like VisaList.getValueFor, this needs getDisplayNames to have run, since displayNames is
         * null before that.
         */
        public String getValueFor(String display) {

            int idx = displayNames.indexOf(display);
            if (idx >= 0)
                return values.get(idx);


            return null;
        }
    }

    /**
     * Builds its lists on first read and answers lookups exactly as VisaList does, for the job
     * role array.
     */
    public class JobRoleList {
        ArrayList<String> displayNames, values;
        JSONArray json;

        public JobRoleList(JSONArray json) {
            this.json = json;
        }

        public ArrayList<String> getDisplayNames() {
            if (displayNames == null) {
                displayNames = new ArrayList<String>();
                values = new ArrayList<String>();
                for (int i = 0; i < json.length(); i++) {
                    try {
                        JSONObject obj = json.getJSONObject(i);
                        if (obj.has("displayName")) {
                            displayNames.add(obj.getString("displayName"));
                            if (obj.has("value")) {
                                values.add(obj.getString("value"));
                            } else {
                                values.add("");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                json = null;

            }
            return (ArrayList<String>) displayNames.clone();

        }

        public String getValueFor(String display) {

            int idx = displayNames.indexOf(display);
            if (idx >= 0)
                return values.get(idx);


            return null;
        }


    }

    /**
     * Builds its lists on first read and answers lookups exactly as VisaList does, for the target
     * location array.
     */
    public class TargetLocationList {
        ArrayList<String> displayNames, values;
        JSONArray json;

        public TargetLocationList(JSONArray json) {
            this.json = json;
        }

        public ArrayList<String> getDisplayNames() {
            if (displayNames == null) {
                displayNames = new ArrayList<String>();
                values = new ArrayList<String>();
                for (int i = 0; i < json.length(); i++) {
                    try {
                        JSONObject obj = json.getJSONObject(i);
                        if (obj.has("displayName")) {
                            displayNames.add(obj.getString("displayName"));
                            if (obj.has("value")) {
                                values.add(obj.getString("value"));
                            } else {
                                values.add("");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                json = null;

            }
            return (ArrayList<String>) displayNames.clone();

        }

        public String getValueFor(String display) {

            int idx = displayNames.indexOf(display);
            if (idx >= 0)
                return values.get(idx);

            return null;
        }
    }

    /**
     * Builds its lists on first read and answers lookups exactly as VisaList does, for the career
     * level array.
     */
    public class CareerLevelList {
        ArrayList<String> displayNames, values;
        JSONArray json;

        public CareerLevelList(JSONArray json) {
            this.json = json;
        }

        public ArrayList<String> getDisplayNames() {
            if (displayNames == null) {
                displayNames = new ArrayList<String>();
                values = new ArrayList<String>();
                for (int i = 0; i < json.length(); i++) {
                    try {
                        JSONObject obj = json.getJSONObject(i);
                        if (obj.has("displayName")) {
                            displayNames.add(obj.getString("displayName"));
                            if (obj.has("value")) {
                                values.add(obj.getString("value"));
                            } else {
                                values.add("");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                json = null;

            }
            return (ArrayList<String>) displayNames.clone();

        }

        public String getValueFor(String display) {

            int idx = displayNames.indexOf(display);
            if (idx >= 0)
                return values.get(idx);


            return null;
        }
    }

    /**
     * Builds its lists on first read and answers lookups exactly as VisaList does, for the degree
     * array.
     */
    public class DegreeList {
        ArrayList<String> displayNames, values;
        JSONArray json;

        public DegreeList(JSONArray json) {
            this.json = json;
        }

        public ArrayList<String> getDisplayNames() {
            if (displayNames == null) {
                displayNames = new ArrayList<String>();
                values = new ArrayList<String>();
                for (int i = 0; i < json.length(); i++) {
                    try {
                        JSONObject obj = json.getJSONObject(i);
                        if (obj.has("displayName")) {
                            displayNames.add(obj.getString("displayName"));
                            if (obj.has("value")) {
                                values.add(obj.getString("value"));
                            } else {
                                values.add("");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                json = null;

            }
            return (ArrayList<String>) displayNames.clone();

        }

        /**
         * Returns null for an unknown name and "" for a known name that had no "value";
         * displayNames must already be built.
         */
        public String getValueFor(String display) {

            int idx = displayNames.indexOf(display);
            if (idx >= 0)
                return values.get(idx);


            return null;
        }
    }
}
