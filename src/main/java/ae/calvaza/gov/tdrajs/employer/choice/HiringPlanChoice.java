package ae.calvaza.gov.tdrajs.employer.choice;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;

/**
 * Hiring plans ("plan_to_hire").
 */
public class HiringPlanChoice extends Choice<HiringPlanChoice> {

    @Override
    protected HiringPlanChoice create() {
        return new HiringPlanChoice();
    }

    public List<HiringPlanChoice> parseList(JSONArray list) {
        return parse(list);
    }

    public class PlanAdapter extends ChoiceAdapter {
        public PlanAdapter(List<HiringPlanChoice> items, Context context) {
            super(items, context);
        }
    }
}
