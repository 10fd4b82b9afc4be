package ae.calvaza.gov.tdrajs.employer.choice;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;

/**
 * Minimum educational degrees ("degree").
 */
public class DegreeParser extends Choice<DegreeParser> {

    @Override
    protected DegreeParser create() {
        return new DegreeParser();
    }

    public List<DegreeParser> parseList(JSONArray list) {
        return parse(list);
    }

    public class Adapter extends ChoiceAdapter {
        public Adapter(List<DegreeParser> items, Context context) {
            super(items, context);
        }
    }
}
