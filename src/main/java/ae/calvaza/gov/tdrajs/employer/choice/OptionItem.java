package ae.calvaza.gov.tdrajs.employer.choice;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;

/**
 * Hiring plans ("plan_to_hire").
 */
public class OptionItem extends Choice<OptionItem> {

    @Override
    protected OptionItem create() {
        return new OptionItem();
    }

    public List<OptionItem> parseList(JSONArray list) {
        return parse(list);
    }

    public class PlanAdapter extends ChoiceAdapter {
        public PlanAdapter(List<OptionItem> items, Context context) {
            super(items, context);
        }
    }
}
