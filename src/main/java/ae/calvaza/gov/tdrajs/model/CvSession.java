/*
 * Keeps the app's shared user state in one lazily created instance: search results, CVs, alerts,
 * applied jobs, profile, upload queues, selection indexes and the current CV builder. Screens read
 * and change its public fields directly. saveToFile and loadFromFile move single fields to and
 * from private files named by a numeric id, using Java serialization and the same id-to-field
 * mapping in both directions. Static helpers shape text through ArabicTextShaper before putting it
 * on a view, and the constructor builds a country locale map from the JVM's ISO list.
 */
package ae.calvaza.gov.tdrajs.model;

import ae.calvaza.gov.tdrajs.network.ApiTask;
import ae.calvaza.gov.tdrajs.network.HttpRequestTask;
import ae.calvaza.gov.tdrajs.util.ArabicTextShaper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CvSession {
    /**
     * Created on the first getInstance call; because the constructor builds the country map, that
     * work runs once per process.
     */
    private static CvSession instance = null;
    private CvBuilder cvBuilder;
    public androidx.appcompat.app.AppCompatActivity homeActivity;

    public Intent intent;
    public int step = 0;
    public List<Message> messages = new ArrayList<Message>();
    public ApiTask currentTask = null;
    public HttpRequestTask pendingRequest = null;
    public int lastTab = 9;
    public int employerLastTab = 9;

    public int selectedJobIndex = -1, selectedApplicationIndex = -1, selectedSavedSearchIndex = -1, selectedCvIndex = -1, selectedStageIndex = -1;
    public ArrayList<JobPosting> searchResults = new ArrayList<JobPosting>();
    public ArrayList<CvSummary> cvs = new ArrayList<CvSummary>();
    public ArrayList<Country> countries = new ArrayList<Country>();
    public ArrayList<SearchAlert> jobAlerts = new ArrayList<SearchAlert>();

    public ArrayList<SearchAlert> recentSearches = new ArrayList<SearchAlert>();
    public ArrayList<JobPosting> appliedJobs = new ArrayList<JobPosting>();

    /**
     * These upload lists are persisted under file ids 31, 32 and 33 or 34.
     */
    public ArrayList<Object> pendingUploads = new ArrayList<Object>();
    public ArrayList<Object> savedUploads = new ArrayList<Object>();
    public ArrayList<Object> cachedUploads = new ArrayList<Object>();

    public Hashtable<Integer,JobPosting>jobsById = new Hashtable<Integer,JobPosting>();

    public UserProfile profile = new UserProfile();
    /**
     * Keyed by upper-cased three-letter ISO country code, for example "ARE" for the locale built
     * from "AE".
     */
    private Map<String, Locale> countryLocales;
    public String language = "en";

    public CountryList countryList;

    public boolean publicProfile;
    public CvSummary cvTotals = new CvSummary();

    public ActivityStats preferences = new ActivityStats();

    public HashMap<String, String> userDetails = new HashMap<String, String>();


    private CvSession() {
        loadCountries();
    }

    /**
     * Each helper passes the text through shapeArabic before setting it, so callers pass plain
     * strings; the Typeface variants set the font first.
     */
    public static void setButtonText(Button button, String text, Typeface tf) {
        button.setTypeface(tf);
        button.setText(ArabicTextShaper.shapeArabic(text));

    }

    public static void setTextViewText(TextView textView, String text) {
        textView.setText(ArabicTextShaper.shapeArabic(text));

    }

    public static void setTextViewFont(TextView textView, String text, Typeface tf) {
        textView.setTypeface(tf);
        textView.setText(ArabicTextShaper.shapeArabic(text));

    }



    public static CvSession getInstance() {
        if (instance == null) {
            instance = new CvSession();
        }
        return instance;
    }


    private void loadCountries() {
        String[] isoCountries = Locale.getISOCountries();
        countryLocales = new HashMap<String, Locale>(isoCountries.length);
        for (String isoCountry : isoCountries) {
            Locale locale = new Locale("", isoCountry);
            // new Locale("", iso) carries only a country, so getISO3Country yields that country's
            // three-letter code, which is upper-cased for the key.
            countryLocales.put(locale.getISO3Country().toUpperCase(), locale);
        }
    }

    /**
     * Only drops the builder. The next getCvBuilder call creates a fresh one.
     */
    public void clearCvBuilder() {
        cvBuilder = null;
    }

    public boolean isArabic() {
        // The comparison ignores case, so "AR" also counts; any code other than ar or en makes
        // both isArabic and isEnglish false.
        return language.equalsIgnoreCase("ar");
    }

    public boolean isEnglish() {
        return language.equalsIgnoreCase("en");
    }

    /**
     * Creates the builder on first use; hasCvBuilder lets callers check for one without creating
     * it.
     */
    public CvBuilder getCvBuilder() {
        if (cvBuilder == null) {
            cvBuilder = new CvBuilder();
        }

        return cvBuilder;
    }

    public boolean hasCvBuilder() {
        return (cvBuilder != null);
    }


    /**
     * File "7" is where saveToFile writes appliedJobs. No file is removed for recentSearches,
     * because saveToFile never writes it.
     */
    public void clearCacheFiles(Context c) {
        recentSearches.clear();
        appliedJobs.clear();
        c.deleteFile("7");
    }


    /**
     * Clears in-memory state only, and no stored file is touched. countries, userDetails,
     * language, step and the selection indexes keep their values.
     */
    public void resetAll() {
        searchResults.clear();
        cvs.clear();
        jobAlerts.clear();
        recentSearches.clear();
        appliedJobs.clear();


        profile = new UserProfile();
        cvTotals = new CvSummary();
        preferences = new ActivityStats();
        pendingUploads.clear();
        savedUploads.clear();
        cachedUploads.clear();

        clearCvBuilder();
        jobsById.clear();
    }


    /**
     * Returns true only if all four files were deleted, since deleteFile returns false when a file
     * could not be removed. Ids 5, 7, 8 and 11 hold cvs, appliedJobs, profile and preferences,
     * whose in-memory values are left unchanged.
     */
    public Boolean deleteStoredFiles(Context c) {

        // non-short-circuit & so every file is deleted even if an earlier one fails
        boolean b = c.deleteFile("5");
        b = b & c.deleteFile("7");
        b = b & c.deleteFile("8");
        b = b & c.deleteFile("11");


        return b;

    }

    /**
     * Replaces the field mapped to fileId with the deserialized object, and an id with no case
     * reads nothing. A missing file, I/O error or unknown class is logged, and the current field
     * is kept.
     */
    public void loadFromFile(Context c, int fileId) {
        String s = fileId + "";
        try (FileInputStream sourceStream = c.openFileInput(s);
             ObjectInputStream ois = new ObjectInputStream(sourceStream)) {
            switch (fileId) {
                case 1:
                    searchResults = (ArrayList<JobPosting>) ois.readObject();
                    break;
                case 3:
                    countries = (ArrayList<Country>) ois.readObject();
                    break;
                case 5:
                    cvs = (ArrayList<CvSummary>) ois.readObject();
                    break;
                case 6:
                    jobAlerts = (ArrayList<SearchAlert>) ois.readObject();
                    break;
                case 7:
                    appliedJobs = (ArrayList<JobPosting>) ois.readObject();
                    break;
                case 8:
                    profile = (UserProfile) ois.readObject();
                    break;
                case 10:
                    cvTotals = (CvSummary) ois.readObject();
                    break;
                case 11:
                    preferences = (ActivityStats) ois.readObject();
                    break;
                case 31:
                    pendingUploads = (ArrayList<Object>) ois.readObject();
                    break;
                case 32:
                    savedUploads = (ArrayList<Object>) ois.readObject();
                    break;

                // Ids 33 and 34 both feed cachedUploads, mirroring saveToFile, so whichever file
                // is loaded last wins.
                case 33:
                case 34:
                    cachedUploads = (ArrayList<Object>) ois.readObject();
                    break;

            }


        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }


    }

    /**
     * Linear search for an exact iso match; it returns "" when nothing matches, so a missing
     * country looks the same as an empty name.
     */
    public String getCountryName(String iso) {
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).iso.equals(iso)) {
                return countries.get(i).name;
            }

        }

        return "";
    }

    /**
     * Serializes the data kept for the given file id to the app's private file of that name.
     *
     * @param fileId id of the stored data, also used as the file name
     */
    public void saveToFile(Context c, int fileId) {
        String s = fileId + "";

        // For an id with no case, item stays null and a serialized null is still written to the
        // file.
        Object item = null;
        switch (fileId) {
            case 1:
                item = searchResults;
                break;
            case 3:
                item = countries;
                break;
            case 5:
                item = cvs;
                break;
            case 6:
                item = jobAlerts;
                break;
            case 7:
                item = appliedJobs;
                break;
            case 8:
                item = profile;
                break;
            case 10:
                item = cvTotals;
                break;
            case 11:
                item = preferences;
                break;
            case 31:
                item = pendingUploads;
                break;
            case 32:
                item = savedUploads;
                break;
            case 33:
            case 34:
                item = cachedUploads;
                break;
        }

        FileOutputStream source;
        try {
            // MODE_PRIVATE overwrites any existing file of that name instead of appending to
            // it.
            source = c.openFileOutput(s, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(source);
            // Every object reachable from item must be Serializable; otherwise writeObject throws
            // NotSerializableException, an IOException that the catch below logs.
            oos.writeObject(item);
            source.close();
        }  catch (IOException e1) {
            e1.printStackTrace();
        }


    }

    /**
     * Shows an alert built from the given texts with an "Ok" button.
     */
    public void showAlert(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNeutralButton("Ok", listener);
        builder.show();

    }

}
