package ae.calvaza.gov.tdrajs.employer.choice;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;

/**
 * Whether the job manages others ("job_manages_others").
 */
public class ManageOthersChoice extends Choice<ManageOthersChoice> {

    @Override
    protected ManageOthersChoice create() {
        return new ManageOthersChoice();
    }

    public List<ManageOthersChoice> parseList(JSONArray list) {
        return parse(list);
    }

    public class Adapter extends ChoiceAdapter {
        public Adapter(List<ManageOthersChoice> items, Context context) {
            super(items, context);
        }
    }
}
