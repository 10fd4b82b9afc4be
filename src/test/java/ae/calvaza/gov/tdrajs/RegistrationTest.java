package ae.calvaza.gov.tdrajs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;

import ae.calvaza.gov.tdrajs.employer.EmpHome;
import ae.calvaza.gov.tdrajs.employer.Registration;
import ae.calvaza.gov.tdrajs.screens.Home;
import ae.calvaza.gov.tdrajs.screens.RegisterNewUser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** Registering a job seeker (RegisterNewUser) and an employer (employer.Registration). */
public class RegistrationTest extends PortalTest {

    /** Selects the row that reads `label` and lets the selection listener run. */
    static void select(Spinner spinner, String label) {
        for (int i = 0; i < spinner.getCount(); i++) {
            Object item = spinner.getItemAtPosition(i);
            String text = item instanceof String ? (String) item : ((ae.calvaza.gov.tdrajs.employer.choice.Choice<?>) item).getName();
            if (text.equals(label)) {
                // as on a device: the listener runs after layout and gets the selected row's view
                System.setProperty("robolectric.useRealSpinnerSelection", "true");
                try {
                    spinner.setSelection(i);
                } finally {
                    System.clearProperty("robolectric.useRealSpinnerSelection");
                }
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static JsonObject user(PortalTest t, String login) {
        for (JsonElement u : t.server.state.list("users")) {
            if (u.getAsJsonObject().get("username").getAsString().equals(login)) return u.getAsJsonObject();
        }
        return null;
    }

    /** Opens RegisterNewUser and fills the whole form through its views (country, city, date picker, nationality). */
    RegisterNewUser seekerForm(String email, String password) {
        RegisterNewUser screen = launch(RegisterNewUser.class, intent(RegisterNewUser.class));
        Spinner country = screen.findViewById(R.id.reg_country), city = screen.findViewById(R.id.reg_city);
        Spinner nationality = screen.findViewById(R.id.reg_nationality);
        waitFor("countries and nationalities", () -> country.getCount() > 1 && nationality.getCount() > 1);
        select(country, "United Arab Emirates");
        waitFor("the cities of the country", () -> city.getVisibility() == View.VISIBLE && city.getCount() > 2);
        select(city, "Dubai");
        select(nationality, "Emirati");
        type(screen, R.id.reg_email, email);
        type(screen, R.id.reg_first_name, "Layla");
        type(screen, R.id.reg_family_name, "Haddad");
        screen.findViewById(R.id.radioFemale).performClick();
        type(screen, R.id.reg_password, password);
        type(screen, R.id.reg_password_confirm, password);
        screen.findViewById(R.id.cv_end_date_button).performClick();
        ((NumberPicker) screen.findViewById(R.id.picker_year)).setValue(1995);
        screen.findViewById(R.id.datepicker_control_ok).performClick();
        return screen;
    }

    @Test
    public void jobSeekerRegistersAndIsLoggedIn() {
        RegisterNewUser screen = seekerForm("layla@example.com", "Passw0rd@");
        screen.findViewById(R.id.reg_btnSubmit).performClick();
        waitFor("Home", () -> {
            Intent next = nextStarted(screen);
            return next != null && next.getComponent().getClassName().equals(Home.class.getName());
        });
        JsonObject u = user(this, "layla@example.com");
        assertEquals("AE-DU", u.get("city").getAsString());
        assertEquals("AE", u.get("nationality").getAsString());
        assertTrue(u.get("birthdate").getAsString().startsWith("1995-"));
        assertTrue(Home.getLoggedIn());
        assertEquals("layla@example.com", RuntimeEnvironment.getApplication()
                .getSharedPreferences("SESSION_STATE", 0).getString("username", ""));
    }

    @Test
    public void registrationChecksTheFormThenTheServer() {
        RegisterNewUser screen = seekerForm("layla@example.com", "Passw0rd1");
        screen.findViewById(R.id.reg_btnSubmit).performClick();
        assertEquals("Password should contain atleast 1 character and 1 number.", ShadowToast.getTextOfLatestToast());
        select(screen.findViewById(R.id.reg_city), "Select City");
        screen.findViewById(R.id.reg_btnSubmit).performClick();
        assertEquals("Please select your city", ShadowToast.getTextOfLatestToast());
        assertNull(user(this, "layla@example.com"));

        select(screen.findViewById(R.id.reg_city), "Dubai");
        type(screen, R.id.reg_email, "seeker@example.com");
        type(screen, R.id.reg_password, "Passw0rd@");
        type(screen, R.id.reg_password_confirm, "Passw0rd@");
        screen.findViewById(R.id.reg_btnSubmit).performClick();
        waitFor("the server's refusal", () -> "This e-mail address is already registered".equals(SignInTest.dialogText()));
        assertNull(nextStarted(screen));
    }

    @Test
    public void employerRegistersAndOpensEmpHome() {
        Registration screen = launch(Registration.class, intent(Registration.class));
        Spinner waCountry = screen.findViewById(R.id.wa_country), waCity = screen.findViewById(R.id.wa_city);
        Spinner haCountry = screen.findViewById(R.id.ha_country), haCity = screen.findViewById(R.id.ha_city);
        Spinner type = screen.findViewById(R.id.company_type);
        waitFor("lists and countries", () -> type.getCount() > 0 && waCountry.getCount() > 1 && haCountry.getCount() > 1);
        select(type, "Recruitment agency");
        select(waCountry, "United Arab Emirates");
        waitFor("work-address cities", () -> waCity.getCount() > 2);
        select(waCity, "Dubai");
        select(haCountry, "United Arab Emirates");
        waitFor("head-office cities", () -> haCity.getCount() > 2);
        select(haCity, "Abu Dhabi");
        type(screen, R.id.username, "acme_hr");
        type(screen, R.id.password, "Passw0rd!");
        type(screen, R.id.confirm_password, "Passw0rd!");
        type(screen, R.id.group_name, "Acme Trading");
        type(screen, R.id.first_name, "Omar");
        type(screen, R.id.last_name, "Saleh");
        type(screen, R.id.admin_email, "omar@acme.example");
        type(screen, R.id.admin_email_confirm, "omar@acme.example");
        screen.findViewById(R.id.btnSubmit).performClick();
        waitFor("EmpHome", () -> {
            Intent next = nextStarted(screen);
            return next != null && next.getComponent().getClassName().equals(EmpHome.class.getName());
        });
        JsonObject u = user(this, "acme_hr");
        assertEquals("emp", u.get("userType").getAsString());
        assertEquals("2", u.get("company_type").getAsString());
        assertEquals("AE-DU", u.get("city_input").getAsString());
        assertEquals("AE-AZ", u.get("city").getAsString());
        assertTrue(Home.getLoggedIn() && Home.employer);
    }
}
