package ae.calvaza.gov.tdrajs.employer.choice;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;

/**
 * Career levels ("career_level").
 */
public class CareerLevelChoice extends Choice<CareerLevelChoice> {

    @Override
    protected CareerLevelChoice create() {
        return new CareerLevelChoice();
    }

    public List<CareerLevelChoice> parseList(JSONArray list) {
        return parse(list);
    }

    public class Adapter extends ChoiceAdapter {
        public Adapter(List<CareerLevelChoice> items, Context context) {
            super(items, context);
        }
    }
}
