package ae.calvaza.gov.tdrajs.employer.choice;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;

/**
 * Company sizes ("company_size").
 */
public class CompanySizeChoice extends Choice<CompanySizeChoice> {

    @Override
    protected CompanySizeChoice create() {
        return new CompanySizeChoice();
    }

    public List<CompanySizeChoice> parseList(JSONArray list) {
        return parse(list);
    }

    public class CompanySizeAdapter extends ChoiceAdapter {
        public CompanySizeAdapter(List<CompanySizeChoice> items, Context context) {
            super(items, context);
        }
    }
}
