package ae.calvaza.gov.tdrajs.employer.choice;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;

/**
 * Company industries at registration ("company_industry").
 */
public class IndustryChoice extends Choice<IndustryChoice> {

    @Override
    protected IndustryChoice create() {
        return new IndustryChoice();
    }

    public List<IndustryChoice> parseList(JSONArray list) {
        return parse(list);
    }

    public class IndustryAdapter extends ChoiceAdapter {
        public IndustryAdapter(List<IndustryChoice> items, Context context) {
            super(items, context);
        }
    }
}
