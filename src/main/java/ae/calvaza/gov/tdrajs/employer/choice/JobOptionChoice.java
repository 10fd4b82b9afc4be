package ae.calvaza.gov.tdrajs.employer.choice;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;

/**
 * Employment types ("employment_type").
 */
public class JobOptionChoice extends Choice<JobOptionChoice> {

    @Override
    protected JobOptionChoice create() {
        return new JobOptionChoice();
    }

    public List<JobOptionChoice> parseList(JSONArray list) {
        return parse(list);
    }

    public class Adapter extends ChoiceAdapter {
        public Adapter(List<JobOptionChoice> items, Context context) {
            super(items, context);
        }
    }
}
