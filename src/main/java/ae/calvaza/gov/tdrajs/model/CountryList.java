/*
 * Parses the "countries" array of a JSON object into index-aligned name and ISO-code lists, then
 * answers name-to-code lookups from them.
 */
package ae.calvaza.gov.tdrajs.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryList {

    private ArrayList<String> names = new ArrayList<String>();
    private ArrayList<String> isoCodes = new ArrayList<String>();

    public CountryList(JSONObject jsonObject){
        try{
            // Any JSONException, such as a missing "countries" key or an entry that is not an
            // object, is swallowed; countries parsed before it remain.
            if(jsonObject.getJSONArray("countries")!=null){

                JSONArray jsonCountryObjs = jsonObject.getJSONArray("countries");
                JSONObject singleCountry;
                for(int c=0; c<jsonCountryObjs.length(); c++){

                    singleCountry = jsonCountryObjs.getJSONObject(c);

                    if (singleCountry.length() > 0) {
                        if (!singleCountry.isNull("name")) {
                            this.names.add(singleCountry.getString("name"));
                        } else {
                            // Adding a placeholder even when "name" is null keeps names.size()
                            // equal to isoCodes.size().
                            this.names.add(singleCountry.optString(""));
                        }
                        if (!singleCountry.isNull("iso")) {
                            this.isoCodes.add(singleCountry.getString("iso"));
                        } else {
                            this.isoCodes.add(singleCountry.optString(""));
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
        // The first exact match wins when names repeat; null means the name is absent, for example
        // because the JSON had no "countries" array.
        int nameIndex = this.names.indexOf(name);
        if(nameIndex >= 0){
            return this.isoCodes.get(nameIndex);
        }
        return null;
    }

}
