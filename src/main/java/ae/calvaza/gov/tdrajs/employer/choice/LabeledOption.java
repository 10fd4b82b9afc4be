package ae.calvaza.gov.tdrajs.employer.choice;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;

/**
 * Search operators ("operator").
 */
public class LabeledOption extends Choice<LabeledOption> {

    @Override
    protected LabeledOption create() {
        return new LabeledOption();
    }

    public List<LabeledOption> parseOptions(JSONArray list) {
        return parse(list);
    }

    public class LabeledOptionAdapter extends ChoiceAdapter {
        public LabeledOptionAdapter(List<LabeledOption> items, Context context) {
            super(items, context);
        }
    }
}
