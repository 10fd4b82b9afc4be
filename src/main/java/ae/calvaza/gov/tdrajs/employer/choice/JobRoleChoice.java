package ae.calvaza.gov.tdrajs.employer.choice;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;

/**
 * Job roles ("job_role").
 */
public class JobRoleChoice extends Choice<JobRoleChoice> {

    @Override
    protected JobRoleChoice create() {
        return new JobRoleChoice();
    }

    public List<JobRoleChoice> parseList(JSONArray list) {
        return parse(list);
    }

    public class Adapter extends ChoiceAdapter {
        public Adapter(List<JobRoleChoice> items, Context context) {
            super(items, context);
        }
    }
}
