package ae.calvaza.gov.tdrajs.employer.choice;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;

/**
 * Questionnaires of the employer (/emp/questionnaires/listing/).
 */
public class QuestionnaireChoice extends Choice<QuestionnaireChoice> {

    @Override
    protected QuestionnaireChoice create() {
        return new QuestionnaireChoice();
    }

    public List<QuestionnaireChoice> parseList(JSONArray list) {
        return parse(list);
    }

    public class Adapter extends ChoiceAdapter {
        public Adapter(List<QuestionnaireChoice> items, Context context) {
            super(items, context);
        }
    }
}
