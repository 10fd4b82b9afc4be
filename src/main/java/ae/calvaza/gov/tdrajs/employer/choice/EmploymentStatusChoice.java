package ae.calvaza.gov.tdrajs.employer.choice;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;

/**
 * Job timings ("employment_status").
 */
public class EmploymentStatusChoice extends Choice<EmploymentStatusChoice> {

    @Override
    protected EmploymentStatusChoice create() {
        return new EmploymentStatusChoice();
    }

    public List<EmploymentStatusChoice> parseList(JSONArray list) {
        return parse(list);
    }

    public class Adapter extends ChoiceAdapter {
        public Adapter(List<EmploymentStatusChoice> items, Context context) {
            super(items, context);
        }
    }
}
