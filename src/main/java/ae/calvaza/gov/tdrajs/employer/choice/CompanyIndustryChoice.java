package ae.calvaza.gov.tdrajs.employer.choice;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;

/**
 * Industries of a job post ("company_industry").
 */
public class CompanyIndustryChoice extends Choice<CompanyIndustryChoice> {

    @Override
    protected CompanyIndustryChoice create() {
        return new CompanyIndustryChoice();
    }

    public List<CompanyIndustryChoice> parseList(JSONArray list) {
        return parse(list);
    }

    public class Adapter extends ChoiceAdapter {
        public Adapter(List<CompanyIndustryChoice> items, Context context) {
            super(items, context);
        }
    }
}
