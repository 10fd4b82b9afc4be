package ae.calvaza.gov.tdrajs.employer.choice;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;

/**
 * Genders ("gender"). The ids are "" for the first row (any gender) and the codes "m" and "f",
 * which the screens send as they are.
 */
public class GenderChoice extends Choice<GenderChoice> {

    @Override
    protected GenderChoice create() {
        return new GenderChoice();
    }

    public List<GenderChoice> parseList(JSONArray list) {
        return parse(list);
    }

    public class Adapter extends ChoiceAdapter {
        public Adapter(List<GenderChoice> items, Context context) {
            super(items, context);
        }
    }

    public List<GenderChoice> parseOptions(JSONArray list) {
        return parse(list);
    }

    public class GenderAdapter extends ChoiceAdapter {
        public GenderAdapter(List<GenderChoice> items, Context context) {
            super(items, context);
        }
    }
}
