/*
 * Hiring-start choices: create() gives Choice a fresh instance of this type, and parseList passes
 * a JSON array to the inherited parse.
 */
package ae.calvaza.gov.tdrajs.employer.choice;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;

/**
 * When the company starts hiring ("start_hiring_at").
 */
public class StartHiringChoice extends Choice<StartHiringChoice> {

    @Override
    protected StartHiringChoice create() {
        return new StartHiringChoice();
    }

    public List<StartHiringChoice> parseList(JSONArray list) {
        return parse(list);
    }

    /**
     * A non-static inner class, so it is built from an existing StartHiringChoice instance.
     */
    public class StartHiringAdapter extends ChoiceAdapter {
        public StartHiringAdapter(List<StartHiringChoice> items, Context context) {
            super(items, context);
        }
    }
}
