/*
 * Special-needs choices: create() gives Choice a fresh instance of this type, and
 * parseSpecialNeeds passes a JSON array to the inherited parse.
 */
package ae.calvaza.gov.tdrajs.employer.choice;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;

/**
 * Special needs ("special_needs").
 */
public class SpecialNeedsOption extends Choice<SpecialNeedsOption> {

    @Override
    protected SpecialNeedsOption create() {
        return new SpecialNeedsOption();
    }

    public List<SpecialNeedsOption> parseSpecialNeeds(JSONArray list) {
        return parse(list);
    }

    /**
     * A non-static inner class, so it is built from an existing SpecialNeedsOption instance.
     */
    public class SpecialNeedsAdapter extends ChoiceAdapter {
        public SpecialNeedsAdapter(List<SpecialNeedsOption> items, Context context) {
            super(items, context);
        }
    }
}
