package ae.calvaza.gov.tdrajs.employer.choice;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;

/**
 * Company types ("company_type").
 */
public class CompanyTypeChoice extends Choice<CompanyTypeChoice> {

    @Override
    protected CompanyTypeChoice create() {
        return new CompanyTypeChoice();
    }

    public List<CompanyTypeChoice> parseList(JSONArray list) {
        return parse(list);
    }

    public class CompanyTypeAdapter extends ChoiceAdapter {
        public CompanyTypeAdapter(List<CompanyTypeChoice> items, Context context) {
            super(items, context);
        }
    }
}
