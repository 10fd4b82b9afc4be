package ae.calvaza.gov.tdrajs.employer.choice;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;

/**
 * Search operators ("operator").
 */
public class OperatorChoice extends Choice<OperatorChoice> {

    @Override
    protected OperatorChoice create() {
        return new OperatorChoice();
    }

    public List<OperatorChoice> parseOptions(JSONArray list) {
        return parse(list);
    }

    public class OperatorAdapter extends ChoiceAdapter {
        public OperatorAdapter(List<OperatorChoice> items, Context context) {
            super(items, context);
        }
    }
}
