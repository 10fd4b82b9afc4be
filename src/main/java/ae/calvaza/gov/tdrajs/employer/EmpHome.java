/*
 * Shows the employer home menu. It applies the saved language, picks the English or Arabic layout,
 * and sends six menu areas to one click handler. A click resets all icons, stores the chosen tab
 * index in CvSession, highlights that icon and opens the matching screen. The login area opens the
 * login web view, but when the user is logged in it first clears stored session data and sends a
 * logout request. The last tab index is kept in CvSession rather than in this activity.
 */
package ae.calvaza.gov.tdrajs.employer;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.activities.LoginWebView;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.network.ApiTask;
import ae.calvaza.gov.tdrajs.screens.Home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Locale;

public class EmpHome extends AppCompatActivity implements View.OnClickListener, RequestListener {

    ImageView backButton ;

    ImageView myJobsIcon ;
    ImageView savedSearchesIcon ;
    ImageView cvSearchIcon ;
    ImageView personalInfoIcon ;
    ImageView cvFolderIcon ;
    ImageView loginIcon ;

    LinearLayout myJobsArea ;
    LinearLayout savedSearchesArea ;
    LinearLayout cvSearchArea ;
    LinearLayout personalInfoArea ;
    LinearLayout cvFolderArea ;
    LinearLayout loginArea ;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The language must be set in CvSession before initLocaleAndView, because that method uses
        // it for both the locale and the layout choice.
        CvSession.getInstance().language = prefs.getString("preferredLanguage", "en");
        Locale locale = new Locale(CvSession.getInstance().language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // Updating the configuration before any layout is set makes the resources resolve in the
        // chosen language.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        initLocaleAndView();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void initLocaleAndView() {
        Locale locale = new Locale(CvSession.getInstance().language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;

        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        // Both layouts must contain every id that bindViews and the back button lookup use.
        setContentView(CvSession.getInstance().isEnglish() ? R.layout.modon_emp_home : R.layout.ar_modon_emp_home);
        backButton = (ImageView) findViewById(R.id.back_to_main);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        bindViews();
    }

    /**
     * employerLastTab codes: 0 my jobs, 1 saved searches, 2 CV search, 3 CV folder, 4 personal info, 5
     * logout. Any other value highlights nothing.
     */
    private void highlightSelectedTab() {
        // Only switches the chosen icon to its highlighted image. resetIcons must run first so
        // that an earlier highlight is cleared.
        if(CvSession.getInstance().employerLastTab == 0){
            myJobsIcon.setImageResource(R.drawable.modon_emp_myjob_hover);
        }else
        if(CvSession.getInstance().employerLastTab == 1){
            savedSearchesIcon.setImageResource(R.drawable.modon_emp_savecv_hover);
        }else
        if(CvSession.getInstance().employerLastTab == 2){
            cvSearchIcon.setImageResource(R.drawable.modon_search_on);
        }else
        if(CvSession.getInstance().employerLastTab == 3){
            cvFolderIcon.setImageResource(R.drawable.modon_emp_folder_hover);
        }else
        if(CvSession.getInstance().employerLastTab == 4){
            personalInfoIcon.setImageResource(R.drawable.modon_personal_info_on);
        }else
        if(CvSession.getInstance().employerLastTab == 5){
            loginIcon.setImageResource(R.drawable.modon_logout_on);
        }
    }

    /**
     * Click listeners go on the surrounding areas, not the icons, so onClick switches on the area
     * ids.
     */
    private void bindViews() {
        myJobsIcon = (ImageView)findViewById(R.id.my_jobs) ;
        savedSearchesIcon = (ImageView)findViewById(R.id.saved_cv_searches) ;
        cvSearchIcon = (ImageView)findViewById(R.id.cv_search) ;
        personalInfoIcon = (ImageView)findViewById(R.id.persnal_info) ;
        cvFolderIcon = (ImageView)findViewById(R.id.cv_folder) ;
        loginIcon = (ImageView)findViewById(R.id.login) ;
        myJobsArea = (LinearLayout)findViewById(R.id.my_jobsArea) ;
        savedSearchesArea = (LinearLayout)findViewById(R.id.saved_cv_searchesArea) ;
        cvSearchArea = (LinearLayout)findViewById(R.id.cv_searchArea) ;
        personalInfoArea = (LinearLayout)findViewById(R.id.persnal_infoArea) ;
        cvFolderArea = (LinearLayout)findViewById(R.id.cv_folderArea) ;
        loginArea = (LinearLayout)findViewById(R.id.loginArea) ;

        loginArea.setOnClickListener(this);
        myJobsArea.setOnClickListener(this);
        savedSearchesArea.setOnClickListener(this);
        cvSearchArea.setOnClickListener(this);
        personalInfoArea.setOnClickListener(this);
        cvFolderArea.setOnClickListener(this);
    }

    private void resetIcons() {
        myJobsIcon.setImageResource(R.drawable.modon_emp_myjob) ;
        savedSearchesIcon.setImageResource(R.drawable.modon_emp_savecv) ;
        cvSearchIcon.setImageResource(R.drawable.modon_search) ;
        personalInfoIcon.setImageResource(R.drawable.modon_info) ;
        cvFolderIcon.setImageResource(R.drawable.modon_emp_folder) ;
        loginIcon.setImageResource(R.drawable.modon_login) ;
    }

    @Override
    public void onClick(View view) {
        // Example: tapping the CV folder area stores tab 3, highlights the folder icon and starts
        // FolderMainActivity. Tab codes do not follow the order of the cases here, e.g. personal
        // info is 4 and the folder is 3.
        int id = view.getId();
        Intent intent = null;
        switch (id) {
            case R.id.my_jobsArea :
                resetIcons();
                CvSession.getInstance().employerLastTab = 0;
                highlightSelectedTab();
                intent = new Intent(EmpHome.this, MyJobsTabs.class);
                break ;
            case R.id.saved_cv_searchesArea :
                resetIcons();
                CvSession.getInstance().employerLastTab = 1;
                highlightSelectedTab();
                intent = new Intent(EmpHome.this, SavedSearches.class);
                break ;
            case R.id.cv_searchArea :
                resetIcons();
                CvSession.getInstance().employerLastTab = 2;
                highlightSelectedTab();
                intent = new Intent(EmpHome.this, SearchCv.class);
                break ;
            case R.id.persnal_infoArea :
                resetIcons();
                CvSession.getInstance().employerLastTab = 4;
                highlightSelectedTab();
                intent = new Intent(EmpHome.this, ViewProfile.class);
                break ;
            case R.id.cv_folderArea :
                resetIcons();
                CvSession.getInstance().employerLastTab = 3;
                highlightSelectedTab();
                intent = new Intent(EmpHome.this, FolderMainActivity.class);
                break ;
            case R.id.loginArea :
                resetIcons();
                CvSession.getInstance().employerLastTab = 5;
                // When the user is not logged in, the login view opens with no cleanup.
                if(!Home.getLoggedIn()){
                    Intent loginIntent = new Intent(EmpHome.this, LoginWebView.class);
                    loginIntent.putExtra("key" , "user");
                    startActivity(loginIntent);
                }else{

                 // commit writes the cleared credentials and tokens synchronously. The "tra"
                 // preferences are then wiped in full with apply.
                 SharedPreferences prefs = getSharedPreferences("SESSION_STATE" ,Context.MODE_PRIVATE) ;

                 SharedPreferences.Editor edit =  prefs.edit();
                 edit.putString("username" ,"");
                 edit.putString("password" , "");
                 edit.putString("FBAccessTokenKey" ,null);
                 edit.putLong("FBExpirationDateKey" ,0);
                 edit.putString("TWAccessTokenKey" ,"");
                 edit.putString("TWAccessTokenSecret","");
                 edit.commit();

                 getSharedPreferences("tra", Context.MODE_PRIVATE).edit().clear().apply();
                 // Local state is cleared before the logout request is sent: the logged-in flag
                 // first, then the session data and the stored files.
                 Home.setLoggedIn(false);
                 CvSession.getInstance().resetAll();
                 CvSession.getInstance().deleteStoredFiles(EmpHome.this);
                 // The logout request uses code 19 and this activity as its listener.
                 new ApiTask().execute("/auth/logout/",19,this,"GET",null);

                 Intent loginIntent = new Intent(EmpHome.this, LoginWebView.class);
                 loginIntent.putExtra("key" , "user");
                 startActivity(loginIntent);
                }
                // Runs after both branches, so the logout icon shows as highlighted.
                highlightSelectedTab();
                break ;


        }
        // intent is set only for the non-login areas, because the login branch starts its own
        // activity.
        if (intent != null) {
            startActivity(intent);
        }
    }

    // The logout request (19) is sent with this screen as its listener; its answer is not used.
    @Override
    public void onRequestFailed(int status, int requestCode) {
    }

    @Override
    public void onRequestSucceeded(String response, int requestCode) {
    }
}
