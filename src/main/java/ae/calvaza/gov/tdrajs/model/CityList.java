/*
 * Parses the "cities" array of a JSON object into parallel lists of names and ISO codes, which
 * getIsoForName pairs by index.
 */
package ae.calvaza.gov.tdrajs.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityList {

    private ArrayList<String> names = new ArrayList<>();
    private ArrayList<String> isoCodes = new ArrayList<>();

    public CityList(JSONObject jsonObject){
        // A missing or non-array "cities" value, or an entry that is not an object, throws into
        // the empty catch, keeping only cities read before it.
        try{
            if(jsonObject.getJSONArray("cities")!=null) {

                JSONArray jsonCityObjs = jsonObject.getJSONArray("cities");
                JSONObject singleCity;
                for (int c = 0; c < jsonCityObjs.length(); c++) {

                    singleCity = jsonCityObjs.getJSONObject(c);

                    // Empty objects add nothing; any other entry adds one name and one code,
                    // keeping the indices paired.
                    if (singleCity.length() > 0) {
                        if (!singleCity.isNull("name")) {
                            this.names.add(singleCity.getString("name"));
                        } else {
                            this.names.add(singleCity.optString(""));
                        }
                        if (!singleCity.isNull("iso")) {
                            this.isoCodes.add(singleCity.getString("iso"));
                        } else {
                            this.isoCodes.add(singleCity.optString(""));
                        }
                    }
                }
            }
        }catch(JSONException e){ }
    }

    public ArrayList<String> getNames(){
        return (ArrayList<String>)this.names.clone();
    }

    public String getIsoForName(String name){
        // The search uses equals, so with duplicate names the first one's code wins, and an
        // unknown name gives null.
        int nameIndex = this.names.indexOf(name);
        if(nameIndex >= 0){
            return this.isoCodes.get(nameIndex);
        }
        return null;
    }

}
