/*
 * Builds a survey form at run time for the job named in the jobId extra and posts the answers.
 * onCreate applies the saved language, inflates the frame and GETs /questionnaire/view/<jobId>/
 * with code 24. That reply becomes the questions list, and renderQuestions adds a radio group, a
 * checkbox list or a multi-line text box for answer types 1, 2 and 3, keeping each answer view in
 * questionView. The save button runs submitAnswers, which reads those views back into a JSON array
 * and POSTs it with code 25. A successful submit finishes with RESULT_OK, and any other exit keeps
 * the RESULT_CANCELED set in onCreate.
 */
package ae.calvaza.gov.tdrajs.screens;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.model.SurveyQuestion;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.network.ApiTask;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// This is screen to render survey questionnaire.
public class Questionnaire extends AppCompatActivity implements RequestListener, View.OnClickListener {

    /**
     * Parent that receives every generated question block, in list order.
     */
    private LinearLayout questionContainer;
    /**
     * Null until a code 24 reply is parsed. After that it holds only questions with a nonzero id.
     */
    private ArrayList<SurveyQuestion> questions;
    /**
     * Job id taken from the intent, or -1 when the extra is missing. It fills both request URLs.
     */
    private int jobId;
    /**
     * Number printed before the next rendered question. renderQuestions resets it to 1.
     */
    private int questionNumber;

    /**
     * Renders one checkbox per choice inside a vertical layout and keeps that layout as
     * questionView. submitAnswers walks its children to find the ticked boxes.
     */
    private void addCheckBoxQuestion(SurveyQuestion question)
    {
        // container of question and answers
        LinearLayout qView = new LinearLayout(this);
        qView.setOrientation(LinearLayout.VERTICAL);
        qView.setPadding(10, 10, 10, 5);

        // text view of question
        TextView qTxt = new TextView(this);
        qTxt.setText(String.valueOf(questionNumber) + ". " + question.questionText);
        qTxt.setPadding(5, 0, 5, 5);
        qTxt.setTextColor(Color.BLACK);
        qTxt.setTextSize(14f);
        qView.addView(qTxt);

        // container of answer choices
        LinearLayout answerTxt = new LinearLayout(this);
        answerTxt.setOrientation(LinearLayout.VERTICAL);

        for (SurveyQuestion.AnswerChoice a : question.answerChoices) {
            CheckBox answer = new CheckBox(this);
            answer.setText(a.choiceText);
            // The tag carries the choice id, which submitAnswers sends instead of the visible
            // text.
            answer.setTag(a.choiceId);
            answer.setTextColor(Color.GRAY);
            answer.setTextSize(12f);
            answerTxt.addView(answer);
        }

        qView.addView(answerTxt);
        question.questionView = answerTxt;
        questionContainer.addView(qView);
    }

    /**
     * Renders a four-line multi-line EditText and keeps it as questionView. Its text is sent as
     * the answer.
     */
    private void addTextQuestion(SurveyQuestion question)
    {
        // container of question and answers
        LinearLayout qView = new LinearLayout(this);
        qView.setOrientation(LinearLayout.VERTICAL);
        qView.setPadding(10, 5, 10, 5);

        // text view of question
        TextView qTxt = new TextView(this);
        qTxt.setText(String.valueOf(questionNumber) + ". " + question.questionText);
        qTxt.setPadding(5, 0, 5, 5);
        qTxt.setTextColor(Color.BLACK);
        qTxt.setTextSize(14f);
        qView.addView(qTxt);
        EditText answer = new EditText(this);
        answer.setSingleLine(false);
        answer.setLines(4);
        answer.setMaxLines(4);
        answer.setGravity(Gravity.TOP | Gravity.LEFT);
        // The scroller and scroll bar let text longer than four lines scroll inside the
        // fixed-height box.
        answer.setScroller(new Scroller(this));
        answer.setVerticalScrollBarEnabled(true);

        qView.addView(answer);
        question.questionView = answer;
        questionContainer.addView(qView);
    }

    /**
     * Renders the choices as radio buttons in a RadioGroup, which allows one selection at a time,
     * and keeps the group as questionView.
     */
    private void addRadioQuestion(SurveyQuestion question)
    {
        // container of question and answers
        LinearLayout qView = new LinearLayout(this);
        qView.setOrientation(LinearLayout.VERTICAL);
        qView.setPadding(10, 5, 10, 5);

        // text view of question
        TextView qTxt = new TextView(this);
        qTxt.setText(String.valueOf(questionNumber) + ". " + question.questionText);
        qTxt.setPadding(5, 0, 5, 5);
        qTxt.setTextColor(Color.BLACK);
        qTxt.setTextSize(14f);
        qView.addView(qTxt);

        // RadioGroup gives child buttons generated ids when they have none. That lets
        // submitAnswers look up the checked button by its id.
        RadioGroup answerTxt = new RadioGroup(this);
        answerTxt.setOrientation(LinearLayout.VERTICAL);

        for (SurveyQuestion.AnswerChoice a : question.answerChoices) {
            RadioButton answer = new RadioButton(this);
            answer.setText(a.choiceText);
            answer.setTag(a.choiceId);
            answer.setTextColor(Color.GRAY);
            answer.setTextSize(12f);
            answerTxt.addView(answer);
        }

        qView.addView(answerTxt);
        question.questionView = answerTxt;
        questionContainer.addView(qView);
    }

    private void renderQuestions()
    {
        questionNumber = 1;
        // Iterate through all question and add appropriate view.
        for (SurveyQuestion q : questions) {
            // Unknown answer types get no view and no number, so types 1, 5 and 3 are numbered 1
            // and 2.
            switch (q.answerType)
            {
                case 1:
                    addRadioQuestion(q);
                    questionNumber++;
                    break;
                case 2:
                    addCheckBoxQuestion(q);
                    questionNumber++;
                    break;
                case 3:
                    addTextQuestion(q);
                    questionNumber++;
                    break;
            }
        }
    }

    private void submitAnswers()
    {
        // Nothing is sent while the questions have not loaded.
        if (questions == null)
            return;
        try {
            JSONArray answers = new JSONArray();
            for (SurveyQuestion q : questions)
            {
                JSONObject jsonQuestionAnswerObj;
                // For each type, a question whose view was never built is skipped. Unknown types
                // match no branch and are skipped as well.
                if (q.answerType == 1) {
                    if (q.questionView == null)
                        continue;

                    RadioGroup answerTxt = (RadioGroup)q.questionView;
                    // A radio question with nothing selected reports -1 and is left out of the
                    // answers.
                    if (answerTxt.getCheckedRadioButtonId() < 0)
                        continue;
                    RadioButton rb = findViewById(answerTxt.getCheckedRadioButtonId());
                    // The tag is the boxed choice id set in addRadioQuestion, unboxed here.
                    int answerID = (int)rb.getTag();
                    jsonQuestionAnswerObj = new JSONObject();
                    jsonQuestionAnswerObj.put("questionId", q.questionId);
                    jsonQuestionAnswerObj.put("answer", answerID);
                    answers.put(jsonQuestionAnswerObj);
                } else if (q.answerType == 2){
                    if (q.questionView == null)
                        continue;

                    LinearLayout answerTxt = (LinearLayout)q.questionView;
                    int count = answerTxt.getChildCount();
                    // A checkbox question is always sent, with an empty array when no box is
                    // ticked. Ticks on choices 3 and 7 give the answer [3,7].
                    JSONArray answerArray = new JSONArray();
                    for (int i = 0; i < count; i++) {
                        if (answerTxt.getChildAt(i) instanceof CheckBox)
                        {
                            CheckBox cb = (CheckBox)answerTxt.getChildAt(i);
                            if (cb.isChecked())
                                answerArray.put(cb.getTag());
                        }
                    }

                    jsonQuestionAnswerObj = new JSONObject();
                    jsonQuestionAnswerObj.put("questionId", q.questionId);
                    jsonQuestionAnswerObj.put("answer", answerArray);
                    answers.put(jsonQuestionAnswerObj);
                } else if (q.answerType == 3) {
                    if (q.questionView == null)
                        continue;

                    EditText answerTxt = (EditText) q.questionView;
                    jsonQuestionAnswerObj = new JSONObject();
                    jsonQuestionAnswerObj.put("questionId", q.questionId);
                    // A text answer is always sent, even when the box is empty.
                    jsonQuestionAnswerObj.put("answer", answerTxt.getText());
                    answers.put(jsonQuestionAnswerObj);
                }
            }
            HashMap<String, String> param = new HashMap<String, String>();
            // The whole array travels as one string parameter, such as
            // [{"questionId":1,"answer":2}].
            param.put("answersObj", answers.toString());
            ApiTask submitQuestionnaireTask = new ApiTask();
            submitQuestionnaireTask.showProgress = true;
            // With no jobId extra, the path becomes /questionnaire/submit/-1/.
            String url = "/questionnaire/submit/$job_id/".replace("$job_id", Integer.toString(jobId));
            // Code 25 ties the reply to this submit. Success finishes with RESULT_OK in
            // onRequestSucceeded. Failure arrives in onRequestFailed with 25.
            submitQuestionnaireTask.execute(url, 25, this, "POST", param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads preferredLanguage (default en) into the session, makes it the default Locale and
     * updates the base context's resource configuration. Resources loaded after this use that
     * language.
     */
    private void applyLocale() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        CvSession.getInstance().language = prefs.getString("preferredLanguage", "en");

        Locale locale = new Locale(CvSession.getInstance().language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
    @Override
    public void onRequestFailed(int statusCode, int requestCode) {
        // Only a failed submit is reported. A failed question load leaves the form empty.
        if (requestCode == 25) {
            Toast.makeText(this, "Couldn't submit Questionnaire", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestSucceeded(String response, int request_code) {
        System.out.println("Questionnaire onRequest Success " + response + " request_code " + request_code) ;
        switch (request_code) {
        case 24:
        try {
            if(response != null && response != "") {
                JSONObject result = new JSONObject(response);

                // A missing questionnaireQuestions key makes getJSONArray throw, and
                // renderQuestions is then skipped.
                if (result.getJSONArray("questionnaireQuestions") != null) {
                    JSONArray questionArray = result.getJSONArray("questionnaireQuestions");
                    questions = new ArrayList<SurveyQuestion>();
                    for (int i = 0; i < questionArray.length(); i++) {
                        SurveyQuestion q = new SurveyQuestion(questionArray.getJSONObject(i));
                        // Entries with questionId 0 are dropped, so they are never rendered or
                        // sent.
                        if(q.questionId != 0)
                            questions.add(q);
                    }
                }
            }

            renderQuestions();
        } catch (JSONException e) {
            System.out.println("JobDetail JSONException: " + e.toString());
        }

        break;

        case 25:
            // The result is set before finish so the caller receives RESULT_OK.
            setResult(RESULT_OK);
            finish();
            break;
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.backButton:
                onBackPressed();
                break;
            case R.id.editSavebtn:
                submitAnswers();
                break;
            case R.id.backtoHomeBtn:
                // CLEAR_TOP brings an existing Home forward and closes the activities above it.
                Intent home = new Intent(this, Home.class);
                home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(home);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The locale is applied before setContentView so the layout's strings load in the chosen
        // language.
        applyLocale();

        setContentView(R.layout.questionnaire);
        questionContainer =(LinearLayout)findViewById(R.id.questionnaire_layout);
        View actionBar = findViewById(R.id.quest_actionbar);
        TextView title  = actionBar.findViewById(R.id.act_title);
        title.setText("Questionnaire");

        actionBar.findViewById(R.id.editSavebtn).setOnClickListener(this);
        actionBar.findViewById(R.id.backButton).setOnClickListener(this);

        // Set first, so leaving before a successful submit reports RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED);

        Intent intent = getIntent();
        jobId = intent.getIntExtra("jobId", -1);

        ApiTask questionnaireTask = new ApiTask();
        questionnaireTask.showProgress = true;
        String url = "/questionnaire/view/$job_id/".replace("$job_id", Integer.toString(jobId));
        questionnaireTask.execute(url, 24, this, "GET",null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied again on every resume, so resources loaded afterwards follow the stored
        // preference.
        applyLocale();
    }
}
