package ae.calvaza.gov.tdrajs.employer.choice;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;

/**
 * Minimum educational degrees ("degree").
 */
public class DegreeChoice extends Choice<DegreeChoice> {

    @Override
    protected DegreeChoice create() {
        return new DegreeChoice();
    }

    public List<DegreeChoice> parseList(JSONArray list) {
        return parse(list);
    }

    public class Adapter extends ChoiceAdapter {
        public Adapter(List<DegreeChoice> items, Context context) {
            super(items, context);
        }
    }
}
