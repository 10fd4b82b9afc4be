/*
 * Collects CV search criteria from text fields and spinners, sends them to the server and opens
 * CVList with the reply. onCreate wires the views and fills the CV-source spinner locally, then
 * calls setupCountrySpinners and loadDynamicLists. Those two may start requests whose replies
 * arrive in onRequestSucceeded, and the special-needs, operator and gender spinners are filled
 * only there. Spinner picks are recorded in fields by onItemSelected together with per-spinner
 * call counts. submitSearch turns all of this into the static queryParams map and posts it as code
 * 118.
 */
package ae.calvaza.gov.tdrajs.employer;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.employer.choice.GenderChoice;
import ae.calvaza.gov.tdrajs.employer.choice.OperatorChoice;
import ae.calvaza.gov.tdrajs.employer.choice.SpecialNeedsOption;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.network.ApiRequests;
import ae.calvaza.gov.tdrajs.network.ApiTask;
import ae.calvaza.gov.tdrajs.screens.Home;
import ae.calvaza.gov.tdrajs.util.ArabicTextShaper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchCv extends AppCompatActivity implements RequestListener, View.OnClickListener, AdapterView.OnItemSelectedListener {
    private ImageView cancelButton;
    private Button submitButton;
    private EditText firstNameEditText;
    private EditText middleNameEditText;
    private EditText lastNameEditText;
    private EditText emailEditText;
    private EditText keywordEditText;
    private EditText jobTitleEditText;
    private EditText mobileNoEditText;
    private EditText mobileCodeEditText;
    private Spinner keywordOperatorSpinner;
    private Spinner specialNeedsSpinner;
    private Spinner genderSpinner;
    private Spinner jobTitleOperatorSpinner;
    private Spinner residenceSpinner;
    private Spinner nationalitySpinner;
    private Spinner cvSourceSpinner;
    private OperatorChoice operatorHelper;
    private SpecialNeedsOption specialNeedsHelper;
    private GenderChoice genderHelper;
    /**
     * Static and rebuilt on each submit, so it holds the last search sent from any instance of
     * this activity.
     */
    public static Map<String, String> queryParams;
    /**
     * Parsed from the tag of the selected row's view in onItemSelected, so each holds a real
     * choice only once a selection has arrived for its spinner.
     */
    int keywordOperator, jobTitleOperator, specialNeedsValue;
    /**
     * Position of the CV-source spinner as a string, overwritten in submitSearch.
     */
    private String cvSourceValue = "0";
    private String genderValue;

    private CvSourceAdapter cvSourceAdapter;

    private List<String> cvSourceOptions;
    /**
     * While false, the closed CV-source spinner shows the cv_source caption instead of the chosen
     * option; its listener sets it true on a selection and false when nothing is selected.
     */
    private boolean cvSourceChanged;


    /**
     * Adapter over cvSourceOptions with two looks: getView draws the closed spinner and
     * getDropDownView the open list, which always shows the option text.
     */
    public class CvSourceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return cvSourceOptions.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if(view == null) {
                LayoutInflater inflator = getLayoutInflater();
                view = inflator.inflate(android.R.layout.simple_spinner_item, null);

            }
            TextView title = view.findViewById(android.R.id.text1);
            // Closed spinner shows the cv_source caption until cvSourceChanged is true, then the
            // option at position i.
            title.setText(cvSourceChanged ? (cvSourceOptions.get(i)) : getResources().getString(R.string.cv_source));

            return view;
        }

        @Override
        public View getDropDownView(int i, View view, ViewGroup viewGroup) {
            if(view == null) {
                LayoutInflater inflator = getLayoutInflater();
                view = inflator.inflate(android.R.layout.simple_spinner_dropdown_item, null);

            }
            TextView title = view.findViewById(android.R.id.text1);
            title.setText(cvSourceOptions.get(i));

            return view;
        }
    }

    /**
     * Count how many times onItemSelected has run for each spinner; submitSearch sends that
     * spinner's value only once its count reaches 2.
     */
    int keywordOperatorSelections = 0;
    int jobTitleOperatorSelections = 0;
    int specialNeedsSelections = 0;
    int genderSelections = 0;



    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onRequestFailed(int statusCode, int requestCode) {
        return;
    }
    /**
     * Routes by request code: 27 fills the country spinners, 118 carries search results, 119
     * carries the dynamic lists; other codes are ignored.
     */
    @Override
    public void onRequestSucceeded(String response, int requestCode) {
        // For code 27, the country names are read from CvSession.countryList. The same names fill
        // residence and nationality, each with its own prompt at index 0.
        if(requestCode == 27) {
            ArrayList<String> array = CvSession.getInstance().countryList.getNames();
            array.add(0, ArabicTextShaper.shapeArabic(getString(R.string.select_residence)));
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, array);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            residenceSpinner.setAdapter(adapter);
            ArrayList<String> nationalityNames = CvSession.getInstance().countryList.getNames();
            nationalityNames.add(0, ArabicTextShaper.shapeArabic(getString(R.string.select_nationality)));
            ArrayAdapter<String> nationalityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, nationalityNames);
            nationalityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            nationalitySpinner.setAdapter(nationalityAdapter);

            residenceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        } else if (requestCode == 118) {
            openCvList(response);
        } else if(requestCode == 119) {
            try {
                if (response != null && response != "") {
                    parseDynamicLists(response);
                }
            } catch (JSONException exception) {
                System.out.print(exception.getMessage());
            }
        }

    }

    /**
     * The search reply is passed on unparsed as the json extra; nothing from it is kept in this
     * activity.
     */
    private void openCvList(String json) {
        Intent cvList = new Intent(this, CVList.class);
        cvList.putExtra("json", json);
        cvList.putExtra("tag", "search_cv");
        startActivity(cvList);
    }

    @Override
    public void onClick(View v) {



    }


    /**
     * Shared listener for the four spinners set up in parseDynamicLists, told apart by view id.
     * The selected row view must carry a String tag, and for the two operators and special needs
     * it must parse as an int, e.g. a tag of '2' sets the operator to 2, while gender keeps its
     * tag text. Each call also bumps that spinner's counter.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.keyword_operator:
                keywordOperator = Integer.parseInt((String)view.getTag());
                keywordOperatorSelections++;
                return;
            case R.id.jb_title_operator:
                jobTitleOperator = Integer.parseInt((String)view.getTag());
                jobTitleOperatorSelections++;
                return;
            case R.id.special_needs:
                specialNeedsValue = Integer.parseInt((String)view.getTag());
                specialNeedsSelections++;
                return;
            case R.id.gender:
                genderValue = (String)view.getTag();
                genderSelections++;
                return;
            default:
                return;
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is picked by language, and the soft keyboard is kept hidden when the screen
        // opens.
        setContentView(CvSession.getInstance().language.equals("en")? R.layout.search_cvs:R.layout.ar_search_cvs);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
//        Intilaize all controls
        submitButton = (Button) findViewById(R.id.btnSubmit);
        firstNameEditText = (EditText) findViewById(R.id.first_name);
        middleNameEditText = (EditText) findViewById(R.id.middle_name);
        lastNameEditText = (EditText) findViewById(R.id.last_name);
        emailEditText = (EditText) findViewById(R.id.email);
        keywordEditText = (EditText) findViewById(R.id.keyword);
        jobTitleEditText = (EditText) findViewById(R.id.jb_title);
        mobileNoEditText = (EditText) findViewById(R.id.jb_mobileNo);
        mobileCodeEditText = (EditText) findViewById(R.id.jb_mobileNoCode);


        keywordOperatorSpinner = (Spinner) findViewById(R.id.keyword_operator);
        specialNeedsSpinner = (Spinner) findViewById(R.id.special_needs);
        genderSpinner = (Spinner) findViewById(R.id.gender);
        jobTitleOperatorSpinner = (Spinner) findViewById(R.id.jb_title_operator);

        residenceSpinner = (Spinner) findViewById(R.id.residence);
        nationalitySpinner = (Spinner) findViewById(R.id.nationality);
        cvSourceSpinner = (Spinner) findViewById(R.id.cvSource);
        // The order fixes the value sent as cv_source: position 0, 1 or 2 becomes '0', '1' or '2'
        // in submitSearch.
        cvSourceOptions = new ArrayList<>();
        cvSourceOptions.add(getResources().getString(R.string.no_prefrence));
        cvSourceOptions.add(getResources().getString(R.string.adcb_cv_only));
        cvSourceOptions.add(getResources().getString(R.string.bayt_cv_only));
        cvSourceAdapter = new CvSourceAdapter();
        // Set false before the adapter is attached so the closed spinner first shows the caption.
        cvSourceChanged = false;
        cvSourceSpinner.setAdapter(cvSourceAdapter);
        cvSourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                cvSourceChanged = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                cvSourceChanged = false;
            }
        });

        cancelButton  = (ImageView)findViewById(R.id.reg_btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes home: finish removes this screen, then Home is started with CLEAR_TOP.
                Intent homeActivity = new Intent(getApplicationContext(), Home.class);
                homeActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                finish();
                startActivity(homeActivity);

            }
        });
        Button backButtonLayout=(Button) findViewById(R.id.btn_take_picture);
        backButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Tapping the search area and tapping the submit button both run submitSearch.
        LinearLayout btnSearch=findViewById(R.id.search_area);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSearch();
            }
        });

        submitButton = (Button) findViewById(R.id.btnSubmit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSearch();
            }
        });

        // Countries may be filled at once from the session or later from a reply; the dynamic
        // lists always arrive later through code 119.
        setupCountrySpinners();
        loadDynamicLists();
    }

    /**
     * Every key is put on each call, with an empty string meaning not set, so the map always has
     * the same keys plus page. Keyword, job title and phone go through getTrimmedText, while the
     * name and email fields are sent as typed.
     */
    private void submitSearch() {


        queryParams = new HashMap<String, String>();

        // Whitespace-only input trims to '', so it is sent the same as an empty field.
        if (getTrimmedText(keywordEditText).length() == 0) {
            queryParams.put("keyword", "");
        } else {
            queryParams.put("keyword", getTrimmedText(keywordEditText));
        }

        // Below two calls the operator is sent empty: a count of 0 or 1 gives '', while a count of
        // 2 sends keywordOperator as a decimal string.
        if (keywordOperatorSelections < 2) {
            queryParams.put("keyword_operator", "");
        } else {
            queryParams.put("keyword_operator", Integer.toString(keywordOperator));
        }

        // Index 0 holds the prompt added in setupCountrySpinners, and no index is selected before
        // the countries arrive. Any other entry is turned into a code through the session's
        // country list.
        if (residenceSpinner.getSelectedItemPosition() <= 0) {
            queryParams.put("residence", "");
        } else {
            queryParams.put("residence", getCountryCode(residenceSpinner.getSelectedItem().toString(), true));
        }

        if (nationalitySpinner.getSelectedItemPosition() <= 0) {
            queryParams.put("nationality", "");
        } else {
            queryParams.put("nationality", getCountryCode(nationalitySpinner.getSelectedItem().toString(), true));
        }

        if (getTrimmedText(jobTitleEditText).length() == 0) {
            queryParams.put("jb_title", "");
        } else {
            queryParams.put("jb_title", getTrimmedText(jobTitleEditText));
        }

        if (jobTitleOperatorSelections < 2) {
            queryParams.put("jb_title_operator", "");
        } else {
            queryParams.put("jb_title_operator", Integer.toString(jobTitleOperator));
        }

        // Gender is sent as its raw tag string, not parsed to a number.
        if (genderSelections < 2) {
            queryParams.put("gender", "");
        } else {
            queryParams.put("gender", genderValue);
        }

        if (specialNeedsSelections < 2) {
            queryParams.put("special_needs", "");
        } else {
            queryParams.put("special_needs", Integer.toString(specialNeedsValue));
        }

        queryParams.put("first_name", firstNameEditText.getText().toString());
        queryParams.put("middle_name", middleNameEditText.getText().toString());
        queryParams.put("last_name", lastNameEditText.getText().toString());
        queryParams.put("email_address", emailEditText.getText().toString());
        // Phone is sent only when both code and number are filled, joined by '@', e.g. code 12 and
        // number 345678 give '12@345678'; if either is blank it is ''.
        queryParams.put(
                "mobile_phone",
                getTrimmedText(mobileNoEditText).length() == 0 || getTrimmedText(mobileCodeEditText).length() == 0?
                        "" : getTrimmedText(mobileCodeEditText) + "@" + getTrimmedText(mobileNoEditText));
        // The selected position itself is the value, so reordering cvSourceOptions changes what is
        // sent.
        cvSourceValue = Integer.toString(cvSourceSpinner.getSelectedItemPosition());
        queryParams.put("cv_source", cvSourceValue);
        // Each submit asks for the first page.
        queryParams.put("page", "1");

//        Next Call to the server for searching resumes
        ApiTask searchTask = new ApiTask();
        // Same five-slot parameter layout as the other ApiTask calls: path, code 118 for
        // onRequestSucceeded, listener, method, and queryParams as the body.
        String url = "/emp/cv/search/";
        Object[] taskParams = new Object[5];
        taskParams[0] = url;
        taskParams[1] = 118;
        taskParams[2] = this;
        taskParams[3] = "POST";
        taskParams[4] = queryParams;

        searchTask.execute(taskParams);
    }
    /**
     * Creates the helper objects first because parseDynamicLists calls them when the 119 reply
     * arrives; the single GET asks for special_needs, operator and gender together.
     */
    private void loadDynamicLists() {
        specialNeedsHelper = new SpecialNeedsOption();
        operatorHelper = new OperatorChoice();
        genderHelper = new GenderChoice();

        ApiTask listsTask = new ApiTask();
        String url = "/dynamic_list/?items_list=special_needs,operator,gender";
        Object[] taskParams = new Object[5];
        taskParams[0] = url;
        taskParams[1] = 119;
        taskParams[2] = this;
        taskParams[3] = "GET";
        taskParams[4] = null;

        listsTask.execute(taskParams);
    }
    /**
     * Reads each array from the dynamicList object. A spinner gets a new adapter only if its array
     * is non-empty, but the shared listener is attached either way. The operator array is parsed
     * twice, giving the keyword and job-title spinners separate adapters. A missing dynamicList or
     * array throws JSONException up to onRequestSucceeded.
     */
    private void parseDynamicLists(String jsonString) throws JSONException {
        JSONArray jsonArr;
        List<SpecialNeedsOption> specialNeedsList;
        List<OperatorChoice> operatorList;
        List<GenderChoice> genderList;

        JSONObject jobj = new JSONObject(jsonString);
        jsonArr = jobj.getJSONObject("dynamicList").getJSONArray("special_needs");
        if (jsonArr.length() > 0) {
            specialNeedsList = specialNeedsHelper.parseSpecialNeeds(jsonArr);
            specialNeedsSpinner.setAdapter(specialNeedsHelper.new SpecialNeedsAdapter(specialNeedsList, this));
        }
        specialNeedsSpinner.setOnItemSelectedListener(this);

        jsonArr = jobj.getJSONObject("dynamicList").getJSONArray("operator");
        if (jsonArr.length() > 0) {
            operatorList = operatorHelper.parseOptions(jsonArr);
            keywordOperatorSpinner.setAdapter(operatorHelper.new OperatorAdapter(operatorList, this));
        }
        keywordOperatorSpinner.setOnItemSelectedListener(this);



        jsonArr = jobj.getJSONObject("dynamicList").getJSONArray("gender");
        if (jsonArr.length() > 0) {
            genderList = genderHelper.parseOptions(jsonArr);
            genderSpinner.setAdapter(genderHelper.new GenderAdapter(genderList, this));
        }
        genderSpinner.setOnItemSelectedListener(this);

        jsonArr = jobj.getJSONObject("dynamicList").getJSONArray("operator");
        if (jsonArr.length() > 0) {
            operatorList = operatorHelper.parseOptions(jsonArr);
            jobTitleOperatorSpinner.setAdapter(operatorHelper.new OperatorAdapter(operatorList, this));
        }
        jobTitleOperatorSpinner.setOnItemSelectedListener(this);

    }

    /**
     * Uses the session country list when it has names; otherwise ApiRequests.getCountries is
     * called and the code-27 branch of onRequestSucceeded fills the spinners the same way. Both
     * spinners get the country names with a different prompt inserted at index 0, which
     * submitSearch treats as no choice.
     */
    private void setupCountrySpinners() {
        if(CvSession.getInstance().countryList == null || CvSession.getInstance().countryList.getNames().size() <=0 ) {
            ApiRequests.getCountries(this, true);
        } else {
            ArrayList<String> array = CvSession.getInstance().countryList.getNames();
            array.add(0, ArabicTextShaper.shapeArabic(getString(R.string.select_residence)));
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, array);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            residenceSpinner.setAdapter(adapter);
            ArrayList<String> nationalityNames = CvSession.getInstance().countryList.getNames();
            nationalityNames.add(0, ArabicTextShaper.shapeArabic(getString(R.string.select_nationality)));
            ArrayAdapter<String> nationalityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, nationalityNames);
            nationalityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            nationalitySpinner.setAdapter(nationalityAdapter);
            residenceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        }
    }

    /**
     * Returns '' unless the name is non-empty and english is true; otherwise the session list maps
     * the display name to its ISO code. Both callers pass true.
     */
    private String getCountryCode(String name, Boolean english) {
        String key = "";
        if (name.length() > 0 && english) {
            key = CvSession.getInstance().countryList.getIsoForName(name);
        }
        return key;
    }
    /**
     * Trims surrounding whitespace, so '  abc ' gives 'abc' and all-space input gives ''.
     */
    private String getTrimmedText(EditText editBox) {
        String text = editBox.getText().toString().trim();
        if (text.length() > 0) {
            return text;
        }
        return "";
    }


}
