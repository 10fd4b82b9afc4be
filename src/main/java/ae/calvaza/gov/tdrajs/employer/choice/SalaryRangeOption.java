package ae.calvaza.gov.tdrajs.employer.choice;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;

/**
 * Salary ranges ("salary_range").
 */
public class SalaryRangeOption extends Choice<SalaryRangeOption> {

    @Override
    protected SalaryRangeOption create() {
        return new SalaryRangeOption();
    }

    public List<SalaryRangeOption> parseList(JSONArray list) {
        return parse(list);
    }

    public class Adapter extends ChoiceAdapter {
        public Adapter(List<SalaryRangeOption> items, Context context) {
            super(items, context);
        }
    }
}
