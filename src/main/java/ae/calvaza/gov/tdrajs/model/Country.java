/*
 * A region's ISO code and name, parsed from JSON and Serializable for the session's file.
 */
package ae.calvaza.gov.tdrajs.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One entry of the "regions" list. CvSession keeps these in file "3".
 */
public class Country implements Serializable {

    private static final long serialVersionUID = 1L;

    public String iso;
    public String name;

    /**
     * A missing or null key gives "".
     */
    public Country(JSONObject jsonObject) {
        // isNull is checked first because optString turns a JSON null into the text "null".
        this.iso = jsonObject.isNull("iso") ? "" : jsonObject.optString("iso");
        this.name = jsonObject.isNull("name") ? "" : jsonObject.optString("name");
    }
}
