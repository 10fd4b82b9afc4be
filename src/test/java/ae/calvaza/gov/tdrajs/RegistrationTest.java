/*
 * Drives the two sign-up screens through their views and then checks what the test server stored.
 * seekerForm fills every field of the job-seeker form and returns the open screen, so each seeker
 * test only taps submit or changes a field first. The employer tests choose their spinners
 * themselves and share typeAccountAndCompany for the text fields. Spinners whose items come from
 * the server are waited on before any choice is made. Success is judged by waitForNext, from the
 * activity the screen started next.
 */
package ae.calvaza.gov.tdrajs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Spinner;

import ae.calvaza.gov.tdrajs.employer.EmpHome;
import ae.calvaza.gov.tdrajs.employer.Registration;
import ae.calvaza.gov.tdrajs.screens.Home;
import ae.calvaza.gov.tdrajs.screens.RegisterNewUser;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Registering a job seeker (RegisterNewUser) and an employer (employer.Registration). */
public class RegistrationTest extends PortalTest {

    /** Opens RegisterNewUser and fills the whole form through its views (country, city, date picker, nationality). */
    RegisterNewUser seekerForm(String email, String password) {
        // The screen's spinners are filled from the server, so each is read only after the waits
        // below.
        RegisterNewUser screen = launch(RegisterNewUser.class, intent(RegisterNewUser.class));
        Spinner country = screen.findViewById(R.id.reg_country), city = screen.findViewById(R.id.reg_city);
        Spinner nationality = screen.findViewById(R.id.reg_nationality);
        // A count above 1 means real entries are present beyond the prompt row.
        waitFor("countries and nationalities", () -> country.getCount() > 1 && nationality.getCount() > 1);
        selectSpinnerItem(country, "United Arab Emirates");
        // Cities are loaded only after a country is chosen, so the wait needs the spinner shown
        // and holding more than two items before one is selected.
        waitFor("the cities of the country", () -> city.getVisibility() == View.VISIBLE && city.getCount() > 2);
        selectSpinnerItem(city, "Dubai");
        selectSpinnerItem(nationality, "Emirati");
        typeInto(screen, R.id.reg_email, email);
        typeInto(screen, R.id.reg_first_name, "Layla");
        typeInto(screen, R.id.reg_family_name, "Haddad");
        screen.findViewById(R.id.radioFemale).performClick();
        typeInto(screen, R.id.reg_password, password);
        typeInto(screen, R.id.reg_password_confirm, password);
        // The button opens a month/year picker and only the year is set, so the tests check just
        // the "1995-" prefix of the stored birthdate.
        screen.findViewById(R.id.cv_end_date_button).performClick();
        ((NumberPicker) screen.findViewById(R.id.picker_year)).setValue(1995);
        screen.findViewById(R.id.datepicker_control_ok).performClick();
        return screen;
    }

    @Test
    public void jobSeekerRegistersAndIsLoggedIn() {
        // "Passw0rd@" has letters, a digit and a symbol and passes the form's password check,
        // unlike "Passw0rd1" in the test below.
        RegisterNewUser screen = seekerForm("layla@example.com", "Passw0rd@");
        screen.findViewById(R.id.reg_btnSubmit).performClick();
        waitForNext(screen, Home.class);
        // The stored user keeps codes, not display names: choosing "Dubai" stores "AE-DU" and
        // choosing "Emirati" stores "AE".
        JsonObject u = serverEntry("users", "username", "layla@example.com");
        assertEquals("AE-DU", u.get("city").getAsString());
        assertEquals("AE", u.get("nationality").getAsString());
        assertTrue(u.get("birthdate").getAsString().startsWith("1995-"));
        // A fresh Home confirms that the session outlives the registration screen, through the
        // logged-in flag and the username kept in SESSION_STATE.
        launch(Home.class, intent(Home.class));
        assertTrue(Home.getLoggedIn());
        assertEquals("layla@example.com", RuntimeEnvironment.getApplication()
                .getSharedPreferences("SESSION_STATE", 0).getString("username", ""));
    }

    /**
     * The selection must not shift when incomplete entries sit ahead of the usable ones: the
     * chosen rows still send AE-DU and AE.
     */
    @Test
    public void jobSeekerRegistersWhenACityOrNationalityLacksItsNameOrCode() {
        // entries without a name or an ISO code come first, so every usable entry follows them
        server.state.list("cities").asList().add(0, com.google.gson.JsonParser.parseString("{country: 'AE', iso: 'AE-HT'}"));
        server.state.list("cities").asList().add(0, com.google.gson.JsonParser.parseString("{country: 'AE', name: 'Hatta'}"));
        server.state.list("nationalities").asList().add(0, com.google.gson.JsonParser.parseString("{iso: 'XK'}"));
        server.state.list("nationalities").asList().add(0, com.google.gson.JsonParser.parseString("{name: 'Stateless'}"));
        RegisterNewUser screen = seekerForm("layla@example.com", "Passw0rd@");
        screen.findViewById(R.id.reg_btnSubmit).performClick();
        waitForNext(screen, Home.class);
        JsonObject u = serverEntry("users", "username", "layla@example.com");
        // Both codes are joined into one string, so a single failure message reports both.
        assertEquals("AE-DU AE", u.get("city").getAsString() + " " + u.get("nationality").getAsString());
    }

    @Test
    public void registrationChecksTheFormThenTheServer() {
        // "Passw0rd1" has letters and digits but no symbol, and the form refuses it locally with
        // the toast below.
        RegisterNewUser screen = seekerForm("layla@example.com", "Passw0rd1");
        screen.findViewById(R.id.reg_btnSubmit).performClick();
        assertEquals("Password should contain atleast 1 character and 1 number.", ShadowToast.getTextOfLatestToast());
        // Returning the city to its prompt row trips the city check before any request is sent, so
        // no user record exists afterwards.
        selectSpinnerItem(screen.findViewById(R.id.reg_city), "Select City");
        screen.findViewById(R.id.reg_btnSubmit).performClick();
        assertEquals("Please select your city", ShadowToast.getTextOfLatestToast());
        assertNull(serverEntry("users", "username", "layla@example.com"));

        selectSpinnerItem(screen.findViewById(R.id.reg_city), "Dubai");
        typeInto(screen, R.id.reg_email, "seeker@example.com");
        typeInto(screen, R.id.reg_password, "Passw0rd@");
        typeInto(screen, R.id.reg_password_confirm, "Passw0rd@");
        screen.findViewById(R.id.reg_btnSubmit).performClick();
        waitFor("the server's refusal", () -> "This e-mail address is already registered".equals(latestDialogMessage()));
        assertNull(nextStarted(screen));
    }

    @Test
    public void employerRegistersAndOpensEmpHome() {
        Registration screen = launch(Registration.class, intent(Registration.class));
        Spinner waCountry = screen.findViewById(R.id.wa_country), waCity = screen.findViewById(R.id.wa_city);
        Spinner haCountry = screen.findViewById(R.id.ha_country), haCity = screen.findViewById(R.id.ha_city);
        Spinner type = screen.findViewById(R.id.company_type);
        // The company-type list and both country spinners load separately; all three must be
        // filled before anything is chosen.
        waitFor("lists and countries", () -> type.getCount() > 0 && waCountry.getCount() > 1 && haCountry.getCount() > 1);
        selectSpinnerItem(type, "Recruitment agency");
        selectSpinnerItem(waCountry, "United Arab Emirates");
        // The work-address city spinner fills only after its own country is chosen.
        waitFor("work-address cities", () -> waCity.getCount() > 2);
        selectSpinnerItem(waCity, "Dubai");
        selectSpinnerItem(haCountry, "Saudi Arabia"); // another country: each city keeps its own list
        waitFor("head-office cities", () -> haCity.getCount() > 2);
        selectSpinnerItem(haCity, "Riyadh");
        typeAccountAndCompany(screen);
        // Submitting is expected to open EmpHome and store the user with type "emp".
        screen.findViewById(R.id.btnSubmit).performClick();
        waitForNext(screen, EmpHome.class);
        JsonObject u = serverEntry("users", "username", "acme_hr");
        assertEquals("emp", u.get("userType").getAsString());
        // Choosing "Recruitment agency" sends company_type "2". The work-address city is stored
        // under city_input and the head-office city under city, each as its code.
        assertEquals("2", u.get("company_type").getAsString());
        assertEquals("AE-DU", u.get("city_input").getAsString());
        assertEquals("SA-01", u.get("city").getAsString());
        // A new Home shows the employer area, so the new session is recognised as an employer.
        assertEquals(View.VISIBLE, launch(Home.class, intent(Home.class)).findViewById(R.id.empArea).getVisibility());
    }

    @Test
    public void employerRegistrationInArabicWaitsForBothCities() {
        // Tapping the launcher's language image switches to Arabic, so the countries below are
        // chosen by their Arabic names.
        launchLauncher().findViewById(R.id.imgLang).performClick();
        Registration screen = launch(Registration.class, intent(Registration.class));
        Spinner waCountry = screen.findViewById(R.id.wa_country), waCity = screen.findViewById(R.id.wa_city);
        Spinner haCountry = screen.findViewById(R.id.ha_country), haCity = screen.findViewById(R.id.ha_city);
        waitFor("countries", () -> waCountry.getCount() > 1 && haCountry.getCount() > 1);
        selectSpinnerItem(waCountry, "الإمارات العربية المتحدة");
        waitFor("work-address cities", () -> waCity.getCount() > 2);
        selectSpinnerItem(haCountry, "المملكة العربية السعودية");
        waitFor("head-office cities", () -> haCity.getCount() > 2);
        typeAccountAndCompany(screen);
        screen.findViewById(R.id.btnSubmit).performClick(); // both cities still on their prompt rows: nothing is sent

        // Once real cities are chosen, the same submit succeeds and stores the same codes as the
        // English test.
        selectSpinnerItem(waCity, "Dubai");
        selectSpinnerItem(haCity, "Riyadh");
        screen.findViewById(R.id.btnSubmit).performClick();
        waitForNext(screen, EmpHome.class);
        JsonObject u = serverEntry("users", "username", "acme_hr");
        assertEquals("AE-DU", u.get("city_input").getAsString());
        assertEquals("SA-01", u.get("city").getAsString());
    }

    /**
     * Fills the account, company and administrator fields. The password and the e-mail are typed
     * twice to match their confirm fields.
     */
    private void typeAccountAndCompany(Registration screen) {
        typeInto(screen, R.id.username, "acme_hr");
        typeInto(screen, R.id.password, "Passw0rd!");
        typeInto(screen, R.id.confirm_password, "Passw0rd!");
        typeInto(screen, R.id.group_name, "Acme Trading");
        typeInto(screen, R.id.first_name, "Omar");
        typeInto(screen, R.id.last_name, "Saleh");
        typeInto(screen, R.id.admin_email, "omar@acme.example");
        typeInto(screen, R.id.admin_email_confirm, "omar@acme.example");
    }

    /**
     * Waits, labelled with the class's simple name, until the screen has started an activity whose
     * component is exactly next. For example, that is Home for a seeker and EmpHome for an
     * employer.
     */
    private void waitForNext(Activity screen, Class<?> next) {
        waitFor(next.getSimpleName(), () -> {
            Intent started = nextStarted(screen);
            return started != null && started.getComponent().getClassName().equals(next.getName());
        });
    }
}
