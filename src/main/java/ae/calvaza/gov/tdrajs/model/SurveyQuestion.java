/*
 * One questionnaire question and its choices, parsed from JSON. The view that shows the question
 * is attached later, so the answer can be read back from it.
 */
package ae.calvaza.gov.tdrajs.model;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One question of a job's questionnaire. answerType is 1 for a single choice (radio buttons),
 * 2 for multiple choice (check boxes) and 3 for free text. questionView is the view the answer is
 * read from; Questionnaire sets it when it renders the question.
 */
public class SurveyQuestion {

    public int questionId;
    public String questionText;
    public int answerType;
    /**
     * Starts empty so it is never null, even when there is no answerChoices array.
     */
    public List<AnswerChoice> answerChoices = new ArrayList<AnswerChoice>();
    /**
     * transient keeps the view out of any serialization of the question.
     */
    public transient View questionView;

    public static class AnswerChoice {
        public Integer choiceId;
        public String choiceText;

        public AnswerChoice(JSONObject jsonObject) {
            // optInt gives 0 for a missing id, so choiceId is never null here.
            this.choiceId = jsonObject.optInt("choiceId");
            this.choiceText = jsonObject.isNull("choiceText") ? "" : jsonObject.optString("choiceText");
        }
    }

    /**
     * A missing or null key gives 0, "" or no choices. Numbers may also come as numeric strings.
     */
    public SurveyQuestion(JSONObject jsonObject) {
        this.questionId = jsonObject.optInt("questionId");
        this.questionText = jsonObject.isNull("questionText") ? "" : jsonObject.optString("questionText");
        this.answerType = jsonObject.optInt("answerType");
        JSONArray choices = jsonObject.optJSONArray("answerChoices");
        if (choices != null) {
            for (int i = 0; i < choices.length(); i++) {
                // Entries that are not JSON objects are skipped, so the list can be shorter than
                // the array.
                JSONObject choice = choices.optJSONObject(i);
                if (choice != null) {
                    answerChoices.add(new AnswerChoice(choice));
                }
            }
        }
    }
}
