package ae.calvaza.gov.tdrajs.employer.choice;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Auto-response bodies ("response_body"), which arrive as an object {"<id>": "<body text>"}. The
 * row shows the body, and its tag is the body itself, which PostJob sends as auto_response_body.
 */
public class ResponseOption extends Choice<ResponseOption> {

    @Override
    protected ResponseOption create() {
        return new ResponseOption();
    }

    @Override
    protected String tag() {
        return name;
    }

    public List<ResponseOption> parseList(JSONObject responses) {
        List<ResponseOption> items = new ArrayList<ResponseOption>();
        Iterator<String> ids = responses.keys();
        while (ids.hasNext()) {
            String id = ids.next();
            items.add(entry(id, responses.optString(id)));
        }
        return items;
    }

    public class Adapter extends ChoiceAdapter {
        public Adapter(List<ResponseOption> items, Context context) {
            super(items, context);
        }
    }
}
