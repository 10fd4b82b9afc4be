// Stand-in for the portal server, which cannot be had here: sign-in, registration, reference lists and every
// job-seeker request (jobs, applications, questionnaires, alerts, CVs, profile, messages, notification settings).
package portal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public final class SeekerApi {
    static final String EMAIL = "[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+";
    static final int MAX_CVS = 5;

    private final PortalServer server;
    private final State st;

    private SeekerApi(PortalServer server) {
        this.server = server;
        this.st = server.state;
    }

    public static void register(PortalServer s) {
        SeekerApi a = new SeekerApi(s);
        for (JsonElement cv : s.state.list("cvs")) a.renderCv(cv.getAsJsonObject());
        // sign-in, sign-out, registration
        s.route("POST", "/auth/session2/", false, a::login);
        s.route("GET", "/auth/sso_session/", false, a::ssoSession);
        s.route("GET", "/idp/authorize/", false, a::authorize);
        s.route("*", "/auth/logout/", false, r -> s.signOut(r, Reply.json(obj("status", "logged out"))));
        s.route("*", "/auth/forgot-password/", false, a::forgotPassword);
        s.route("POST", "/register_new_user/", false, a::registerSeeker);
        s.route("POST", "/emp/registration/", false, a::registerEmployer);
        // reference lists
        s.route("*", "/list/countries/", false, a::countries);
        s.route("*", "/list/cities/", false, a::cities);
        s.route("*", "/list/nationalities/", false, a::nationalities);
        s.route("*", "/cv/items/", false, r -> Reply.json(obj("cvItemsList", a.st.data.get("cvItems"))));
        s.route("*", "/user/profile/get-items/", false, a::profileItems);
        // jobs
        s.route("GET", "/", false, a::latestJobs);
        s.route("*", "/jobs/search/", false, a::search);
        s.route("*", "/job/view/{id}/", false, a::jobView);
        s.route("POST", "/job/apply/", true, a::apply);
        s.route("*", "/job/unapply/", true, a::unapply);
        s.route("*", "/jobs/applications/", true, a::applications);
        s.route("*", "/questionnaire/view/{jobId}/", false, a::questionnaire);
        s.route("POST", "/questionnaire/submit/{jobId}/", true, a::submitQuestionnaire);
        s.route("*", "/jobs/alerts/", true, a::alerts);
        // CVs
        s.route("*", "/cv/list/", true, r -> Reply.json(obj("CVs", a.cvSummaries(r.user))));
        s.route("*", "/user/stats/", true, r -> Reply.json(obj("CVs", a.cvSummaries(r.user))));
        s.route("*", "/cv/sendmail/", true, a::sendCv);
        s.route("*", "/cv/refresh/{cvId}/", true, a::refreshCv);
        s.route("POST", "/cv/import/file/", true, a::importCv);
        s.route("POST", "/cv/create/", true, a::createCv);
        s.route("*", "/cv/", true, a::cvForEdit);
        s.route("*", "/cv/edit_cv/", true, a::editCv);
        s.route("*", "/cv/view/{cvId}/", true, a::viewCv);
        // profile, messages, notification settings
        s.route("GET", "/user/profile/", true, r -> Reply.json(obj("profile", a.profile(r.user))));
        s.route("POST", "/user/profile/update/", true, a::updateProfile);
        s.route("*", "/mailbox/list/", true, a::mailbox);
        s.route("*", "/mailbox/message/", true, a::message);
        s.route("POST", "/mailbox/reply/", true, a::reply);
        s.route("*", "/notifications/view/", true, r -> Reply.json(obj("notifications", one(r.user.get("notifications")))));
        s.route("POST", "/notifications/update/", true, a::updateNotifications);
    }

    // ---------------------------------------------------------------- sign-in and registration

    /** {"loginInfo":{"previousLoginTime"},"publicProfileStatus":int,"userInfo":{...}}; records this login. */
    JsonObject loginShape(JsonObject user) {
        JsonObject info = obj("previousLoginTime", str(user, "lastLogin"));
        user.addProperty("lastLogin", now());
        JsonObject userInfo = obj("publicProfileStatus", str(user, "publicProfileStatus"));
        userInfo.addProperty("userType", str(user, "userType"));
        userInfo.addProperty("approvalStatus", str(user, "approvalStatus"));
        JsonObject o = obj("loginInfo", info);
        o.addProperty("publicProfileStatus", "1".equals(str(user, "publicProfileStatus")) ? 1 : 0);
        o.add("userInfo", userInfo);
        return o;
    }

    JsonObject userByLogin(String login) {
        for (JsonObject u : objects("users")) {
            if (login != null && (login.trim().equalsIgnoreCase(str(u, "username")) || login.trim().equalsIgnoreCase(str(u, "email")))) return u;
        }
        return null;
    }

    Reply login(Req r) {
        JsonObject u = userByLogin(r.param("username"));
        if (u == null || !str(u, "password").equals(r.param("password"))) return Reply.error(400, "Invalid username or password");
        if (!nz(r.param("android_registration_id")).isEmpty()) u.addProperty("androidRegistrationId", r.param("android_registration_id")); // push target
        return server.signIn(Reply.json(loginShape(u)), u);
    }

    /** Identity-provider stand-in: a known user with the right password gets a one-time code on the redirect. */
    Reply authorize(Req r) {
        String redirect = r.param("redirect_uri"), state = r.param("state");
        if (redirect == null || redirect.isEmpty()) return Reply.error(400, "redirect_uri is required");
        String tail = state == null ? "" : "&state=" + enc(state);
        String sep = redirect.contains("?") ? "&" : "?";
        if (!"code".equals(r.param("response_type"))) return Reply.redirect(redirect + sep + "error=unsupported_response_type" + tail);
        JsonObject u = userByLogin(r.param("user"));
        if (u == null || !str(u, "password").equals(r.param("password"))) return Reply.redirect(redirect + sep + "error=access_denied" + tail);
        String code = UUID.randomUUID().toString().replace("-", "");
        JsonObject c = obj("code", code);
        c.addProperty("userId", u.get("id").getAsInt());
        st.list("ssoCodes").add(c);
        return Reply.redirect(redirect + sep + "code=" + code + tail);
    }

    Reply ssoSession(Req r) {
        String token = r.param("sso_token");
        JsonArray codes = st.list("ssoCodes");
        for (int i = 0; i < codes.size(); i++) {
            JsonObject c = codes.get(i).getAsJsonObject();
            if (str(c, "code").equals(token)) {
                codes.remove(i); // one-time
                JsonObject u = st.userById(c.get("userId").getAsInt());
                return server.signIn(Reply.json(loginShape(u)), u);
            }
        }
        return Reply.error(400, "invalid code");
    }

    Reply forgotPassword(Req r) {
        String email = r.param("otheremail");
        if (email == null || email.trim().isEmpty())
            return Reply.text("No e-mail address reached us. Please write to support@portal.example from the address of your account to reset your password.");
        if (!email.trim().matches(EMAIL)) return Reply.error(400, "Please enter a valid e-mail address");
        JsonObject u = userByLogin(email);
        if (u != null) {
            JsonObject reset = obj("userId", u.get("id"));
            reset.addProperty("requestedOn", now());
            st.list("passwordResets").add(reset);
        }
        return Reply.text("If " + email.trim() + " belongs to an account, a link to reset the password has been sent to it.");
    }

    /** Checks shared by both registrations; returns an error message or null. */
    String checkNewAccount(Req r, String email, String... required) {
        for (String p : required) {
            if (r.param(p) == null || r.param(p).trim().isEmpty()) return "Missing required field: " + p;
        }
        if (!email.trim().matches(EMAIL)) return "Please enter a valid e-mail address";
        if (userByLogin(email) != null) return "This e-mail address is already registered";
        String pw = r.param("password");
        if (pw.length() < 8 || pw.length() > 30) return "The password must be 8 to 30 characters long";
        if (!pw.equals(r.param("password_confirm"))) return "Passwords do not match";
        return null;
    }

    JsonObject newUser(String username, String type, String first, String last, String email) {
        JsonObject u = new JsonObject();
        u.addProperty("id", st.nextId("id"));
        u.addProperty("username", username);
        u.addProperty("userType", type);
        u.addProperty("firstName", first);
        u.addProperty("lastName", last);
        u.addProperty("email", email);
        for (String k : new String[]{"phone1", "phone2", "addressLine1", "addressLine2", "picture", "lastLogin"}) u.addProperty(k, "");
        u.addProperty("publicProfileStatus", "1");
        u.addProperty("approvalStatus", "1");
        JsonObject n = new JsonObject();
        for (String k : new String[]{"cvViewed", "jobSavedSearches", "cvContactsRevealed", "cvAppearedInSearches"}) n.addProperty(k, true);
        u.add("notifications", n);
        return u;
    }

    Reply registerSeeker(Req r) {
        String email = nz(r.param("othermail")).trim();
        String err = checkNewAccount(r, email, "othermail", "first_names", "last_name", "ha_country_code", "gender", "birthdate_day", "birthdate_month", "birthdate_year", "citizen", "password", "password_confirm");
        if (err != null) return Reply.error(400, err);
        if (!r.param("gender").matches("[mf]")) return Reply.error(400, "Please choose a gender");
        LocalDate birth;
        try {
            birth = LocalDate.of(Integer.parseInt(r.param("birthdate_year")), Integer.parseInt(r.param("birthdate_month")), Integer.parseInt(r.param("birthdate_day")));
        } catch (RuntimeException e) {
            return Reply.error(400, "Please enter a valid birth date");
        }
        if (birth.isAfter(LocalDate.now().minusYears(16))) return Reply.error(400, "You must be at least 16 years old to register");
        JsonObject u = newUser(email, "js", r.param("first_names").trim(), r.param("last_name").trim(), email);
        u.addProperty("password", r.param("password"));
        u.addProperty("gender", r.param("gender"));
        u.addProperty("birthdate", birth.toString());
        u.addProperty("country", r.param("ha_country_code"));
        u.addProperty("city", nz(r.param("ha_city_input")));
        u.addProperty("cityText", nz(r.param("ha_city_input_text")));
        u.addProperty("nationality", r.param("citizen"));
        u.addProperty("language", nz(r.param("user_lang_preference")).isEmpty() ? "en" : r.param("user_lang_preference"));
        st.list("users").add(u);
        return server.signIn(Reply.json(loginShape(u)), u);
    }

    Reply registerEmployer(Req r) {
        String email = nz(r.param("admin_email")).trim();
        String err = checkNewAccount(r, email, "username", "password", "password_confirm", "group_name", "first_names", "last_name", "admin_email", "ha_country_code");
        if (err != null) return Reply.error(400, err);
        String username = r.param("username").trim();
        if (!username.matches("[a-z0-9_]{5,100}")) return Reply.error(400, "The username may use a-z, 0-9 and _ (5 to 100 characters)");
        if (userByLogin(username) != null) return Reply.error(400, "This username is already taken");
        if (!email.equalsIgnoreCase(nz(r.param("othermail_confirmation")).trim())) return Reply.error(400, "The e-mail addresses do not match");
        JsonObject u = newUser(username, "emp", r.param("first_names").trim(), r.param("last_name").trim(), email);
        u.addProperty("password", r.param("password"));
        u.addProperty("companyName", r.param("group_name").trim());
        u.addProperty("contactTitle", nz(r.param("contact_title")));
        u.addProperty("country", r.param("ha_country_code"));
        u.addProperty("city", nz(r.param("ha_city_input")));
        u.addProperty("cityText", nz(r.param("ha_city_input_text")));
        u.addProperty("phone1", phone(r.param("ph_no_area_code"), r.param("ph_no"), r.param("ph_no_ext")));
        u.addProperty("fax", phone(r.param("fax_no_area_code"), r.param("fax_no"), r.param("fax_no_ext")));
        for (String k : new String[]{"company_type", "corp_type", "corp_size", "wa_country_code", "city_input", "ci_interest", "init_purchase_date_range"}) u.addProperty(k, nz(r.param(k)));
        st.list("users").add(u);
        return server.signIn(Reply.json(loginShape(u)), u);
    }

    static String phone(String area, String no, String ext) {
        if (nz(no).isEmpty()) return "";
        return (nz(area).isEmpty() ? "" : area + " ") + no + (nz(ext).isEmpty() ? "" : " ext " + ext);
    }

    // ---------------------------------------------------------------- reference lists

    Reply countries(Req r) {
        JsonArray out = new JsonArray();
        for (JsonObject c : objects("countries")) out.add(nameIso(r.arabic() && c.has("nameAr") ? str(c, "nameAr") : str(c, "name"), str(c, "iso")));
        return Reply.json(obj("countries", out));
    }

    /** country = display name (English or Arabic) or ISO. */
    Reply cities(Req r) {
        String want = nz(r.param("country")).trim();
        String iso = null;
        for (JsonObject c : objects("countries")) {
            if (want.equalsIgnoreCase(str(c, "iso")) || want.equalsIgnoreCase(str(c, "name")) || want.equals(str(c, "nameAr"))) iso = str(c, "iso");
        }
        JsonArray out = new JsonArray();
        for (JsonObject c : objects("cities")) {
            if (str(c, "country").equals(iso)) out.add(nameIso(str(c, "name"), str(c, "iso")));
        }
        return Reply.json(obj("cities", out));
    }

    Reply nationalities(Req r) {
        JsonArray out = new JsonArray();
        for (JsonObject c : objects("nationalities")) out.add(nameIso(str(c, "name"), str(c, "iso")));
        return Reply.json(obj("countries", out));
    }

    Reply profileItems(Req r) {
        String section = nz(r.param("section"));
        if (!section.equals("trgt_job_salary_currency")) return Reply.error(400, "unknown section: " + section);
        JsonArray out = new JsonArray();
        for (JsonElement e : st.data.getAsJsonObject("cvItems").getAsJsonArray("currencies")) {
            JsonObject o = obj("id", str(e.getAsJsonObject(), "value"));
            o.addProperty("text", str(e.getAsJsonObject(), "displayName"));
            out.add(o);
        }
        return Reply.json(obj("profileItems", obj(section, out)));
    }

    /** A name or ISO code that the record lacks goes out as null. */
    static JsonObject nameIso(String name, String iso) {
        JsonObject o = obj("name", name.isEmpty() ? null : name);
        o.addProperty("iso", iso.isEmpty() ? null : iso);
        return o;
    }

    String countryName(String iso) {
        for (JsonObject c : objects("countries")) if (str(c, "iso").equalsIgnoreCase(iso)) return str(c, "name");
        return iso;
    }

    // ---------------------------------------------------------------- jobs

    JsonObject job(int id) {
        return find("jobs", "jobID", id);
    }

    /** "active" while the job is active and not past its expiration date; "inactive" or "expired" otherwise. */
    static String jobStatus(JsonObject job) {
        String s = str(job, "status");
        if (s.equals("active") && !str(job, "expiration").isEmpty() && str(job, "expiration").compareTo(today()) < 0) return "expired";
        return s;
    }

    static boolean matches(JsonObject job, String key, String region) {
        if (!nz(region).trim().isEmpty() && !str(job, "region").equalsIgnoreCase(region.trim())) return false;
        String text = (str(job, "jobTitle") + " " + str(job, "companyName") + " " + str(job, "jobDescription").replaceAll("<[^>]*>", " ")).toLowerCase(Locale.ROOT);
        for (String word : nz(key).toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!word.isEmpty() && !text.contains(word)) return false;
        }
        return true;
    }

    /** Active jobs matching key and region, newest first. */
    List<JsonObject> runSearch(String key, String region) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject j : objects("jobs")) if (jobStatus(j).equals("active") && matches(j, key, region)) found.add(j);
        found.sort(Comparator.comparing((JsonObject j) -> str(j, "postedOn")).thenComparing(j -> j.get("jobID").getAsInt()).reversed());
        return found;
    }

    JsonObject application(int userId, int jobId) {
        for (JsonObject a : objects("applications")) {
            if (a.get("userId").getAsInt() == userId && a.get("jobID").getAsInt() == jobId) return a;
        }
        return null;
    }

    boolean answered(JsonObject user, int jobId) {
        if (user == null) return false;
        for (JsonObject a : objects("questionnaireAnswers")) {
            if (a.get("userId").getAsInt() == user.get("id").getAsInt() && a.get("jobID").getAsInt() == jobId) return true;
        }
        return false;
    }

    /** The JobPosting object; `detail` adds the keys the job page reads. */
    JsonObject jobJson(Req r, JsonObject j, boolean detail, boolean translated) {
        int id = j.get("jobID").getAsInt();
        JsonObject o = new JsonObject();
        o.addProperty("jobID", id);
        o.addProperty("jobTitle", str(j, "jobTitle"));
        o.addProperty("companyName", str(j, "companyName"));
        o.addProperty("region", countryName(str(j, "region")));
        o.addProperty("regionIso", str(j, "region"));
        boolean hasAr = !str(j, "jobDescriptionAr").isEmpty();
        o.addProperty("jobDescription", translated && hasAr ? str(j, "jobDescriptionAr") : str(j, "jobDescription"));
        o.addProperty("hasTranslation", hasAr);
        o.addProperty("postedOn", str(j, "postedOn"));
        o.addProperty("expiration", str(j, "expiration"));
        o.addProperty("companyLogo", server.imageUrl(str(j, "companyLogo")));
        o.addProperty("jobStatus", jobStatus(j));
        o.addProperty("alreadyApplied", r.user != null && application(r.user.get("id").getAsInt(), id) != null);
        o.addProperty("webApplyOnly", j.has("webApplyOnly") && j.get("webApplyOnly").getAsBoolean());
        o.addProperty("questionnaireStatus", num(j, "questionnaireId") != 0 && num(j, "questionnaireStatus") == 1 && !answered(r.user, id) ? 1 : 0);
        o.addProperty("highlightStatus", num(j, "highlightStatus"));
        o.addProperty("isExternal", str(j, "isExternal").equals("1") ? "1" : "0");
        o.addProperty("ExternalUrl", str(j, "ExternalUrl"));
        if (detail) {
            o.addProperty("jobSkills", str(j, "jobSkills"));
            o.addProperty("education", str(j, "education"));
            o.add("jobDetails", j.has("jobDetails") ? j.get("jobDetails") : new JsonArray());
            o.add("preferredCandidate", j.has("preferredCandidate") ? j.get("preferredCandidate") : new JsonArray());
            o.addProperty("viewCount", num(j, "viewCount"));
        }
        return o;
    }

    Reply search(Req r) {
        List<JsonObject> found = runSearch(r.param("key"), r.param("region"));
        int perPage = Math.max(1, Math.min(100, intParam(r, "per_page", 10)));
        int page = Math.max(1, intParam(r, "page", 1));
        JsonArray posts = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(found.size(), page * perPage); i++) posts.add(jobJson(r, found.get(i), false, false));
        JsonObject o = obj("searchCount", found.size());
        o.add("jobPosts", posts);
        return Reply.json(o);
    }

    /** The base URL itself (push "recommended jobs"): the newest jobs in the search shape. */
    Reply latestJobs(Req r) {
        List<JsonObject> found = runSearch("", "");
        JsonArray posts = new JsonArray();
        for (int i = 0; i < Math.min(10, found.size()); i++) posts.add(jobJson(r, found.get(i), false, false));
        JsonObject o = obj("searchCount", found.size());
        o.add("jobPosts", posts);
        return Reply.json(o);
    }

    Reply jobView(Req r) {
        JsonObject j = job(Integer.parseInt(r.var("id")));
        if (j == null) return Reply.error(400, "No such job: " + r.var("id"));
        j.addProperty("viewCount", num(j, "viewCount") + 1);
        JsonArray inner = new JsonArray();
        inner.add(jobJson(r, j, true, "1".equals(r.param("translate"))));
        return Reply.json(obj("jobs", one(inner)));
    }

    Reply apply(Req r) {
        if (!"js".equals(str(r.user, "userType"))) return Reply.error(400, "Only job seekers can apply to jobs");
        int uid = r.user.get("id").getAsInt();
        JsonObject j = job(intParam(r, "jobid", 0));
        if (j == null) return Reply.error(400, "No such job");
        JsonObject cv = find("cvs", "cvID", intParam(r, "cvid", 0));
        if (cv == null || cv.get("userId").getAsInt() != uid) return Reply.error(400, "Please choose one of your CVs");
        if (!jobStatus(j).equals("active")) return Reply.error(400, "This job is no longer open");
        if (str(j, "isExternal").equals("1")) return Reply.error(400, "This job takes applications on the company's own site");
        if (application(uid, j.get("jobID").getAsInt()) != null) return Reply.error(400, "already applied");
        JsonObject a = obj("jobID", j.get("jobID"));
        a.addProperty("userId", uid);
        a.addProperty("cvID", cv.get("cvID").getAsInt());
        a.addProperty("appliedOn", today());
        a.addProperty("viewed", false);
        a.addProperty("stageId", inboxStage(j.get("jobID").getAsInt()));
        st.list("applications").add(a);
        JsonObject o = obj("status", "applied");
        o.addProperty("jobID", j.get("jobID").getAsInt());
        return Reply.json(o);
    }

    /** stage_id of the job's stage titled "cv inbox" in "stages" (an object keyed by job id, or an array of {jobID, stages}); 0 if none. */
    int inboxStage(int jobId) {
        JsonElement stages = st.data.get("stages"), list = null;
        if (stages != null && stages.isJsonObject()) list = stages.getAsJsonObject().get(String.valueOf(jobId));
        if (stages != null && stages.isJsonArray()) {
            for (JsonElement e : stages.getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                if (num(o, "jobID") == jobId || num(o, "jb_id") == jobId || num(o, "jobId") == jobId) list = o.has("stages") ? o.get("stages") : null;
            }
        }
        if (list != null && list.isJsonArray()) {
            for (JsonElement e : list.getAsJsonArray()) {
                if (str(e.getAsJsonObject(), "stage_title").trim().equalsIgnoreCase("cv inbox")) return num(e.getAsJsonObject(), "stage_id");
            }
        }
        return 0;
    }

    Reply unapply(Req r) {
        JsonObject a = application(r.user.get("id").getAsInt(), intParam(r, "jobid", 0));
        if (a == null) return Reply.error(400, "You have not applied to this job");
        st.list("applications").remove(a);
        JsonObject o = obj("status", "withdrawn");
        o.addProperty("jobID", a.get("jobID").getAsInt());
        return Reply.json(o);
    }

    /** 0..5: how many of the job title's words the CV's title, positions and skills contain. */
    int relevance(JsonObject cv, JsonObject job) {
        if (cv == null) return 0;
        StringBuilder text = new StringBuilder(str(cv, "title")).append(' ').append(str(cv, "skills"));
        if (cv.has("experiences")) for (JsonElement e : cv.getAsJsonArray("experiences")) text.append(' ').append(str(e.getAsJsonObject(), "position"));
        String t = text.toString().toLowerCase(Locale.ROOT);
        int words = 0, hits = 0;
        for (String w : str(job, "jobTitle").toLowerCase(Locale.ROOT).split("[^a-z0-9.#+]+")) {
            if (w.length() < 3) continue;
            words++;
            if (t.contains(w)) hits++;
        }
        return words == 0 ? 0 : Math.round(5f * hits / words);
    }

    Reply applications(Req r) {
        int uid = r.user.get("id").getAsInt();
        JsonArray out = new JsonArray();
        for (JsonObject mine : objects("applications")) {
            if (mine.get("userId").getAsInt() != uid) continue;
            int jid = mine.get("jobID").getAsInt();
            JsonObject j = job(jid);
            if (j == null) continue;
            int myRel = relevance(find("cvs", "cvID", num(mine, "cvID")), j), total = 0, viewed = 0, better = 0;
            for (JsonObject a : objects("applications")) {
                if (a.get("jobID").getAsInt() != jid) continue;
                total++;
                if (a.get("viewed").getAsBoolean()) viewed++;
                int rel = relevance(find("cvs", "cvID", num(a, "cvID")), j);
                if (a != mine && (rel > myRel || rel == myRel && str(a, "appliedOn").compareTo(str(mine, "appliedOn")) < 0)) better++;
            }
            JsonObject o = jobJson(r, j, false, false);
            o.addProperty("jobStatus", jobStatus(j).equals("active") ? "active" : "expired");
            o.addProperty("appliedOnDate", str(mine, "appliedOn"));
            o.addProperty("cvID", num(mine, "cvID"));
            o.addProperty("otherApplicationsCount", total - 1);
            o.addProperty("viewedApplications", viewed);
            o.addProperty("isMyApplicationViewed", mine.get("viewed").getAsBoolean());
            o.addProperty("myCvRank", better + 1);
            o.addProperty("cvRelevance", myRel);
            out.add(o);
        }
        return Reply.json(obj("jobsApplied", out));
    }

    JsonObject questionnaireOf(JsonObject job) {
        return job == null ? null : find("questionnaires", "questionnaireId", num(job, "questionnaireId"));
    }

    Reply questionnaire(Req r) {
        JsonObject j = job(Integer.parseInt(r.var("jobId")));
        if (j == null) return Reply.error(400, "No such job");
        JsonObject q = questionnaireOf(j);
        return Reply.json(obj("questionnaireQuestions", q == null ? new JsonArray() : q.get("questions")));
    }

    Reply submitQuestionnaire(Req r) {
        int jid = Integer.parseInt(r.var("jobId"));
        JsonObject q = questionnaireOf(job(jid));
        if (q == null) return Reply.error(400, "This job has no questionnaire");
        JsonArray answers;
        try {
            answers = JsonParser.parseString(nz(r.param("answersObj"))).getAsJsonArray();
        } catch (RuntimeException e) {
            return Reply.error(400, "answersObj must be a JSON array");
        }
        for (JsonElement e : answers) {
            String bad = checkAnswer(q, e);
            if (bad != null) return Reply.error(400, bad);
        }
        int uid = r.user.get("id").getAsInt();
        for (JsonObject old : objects("questionnaireAnswers")) {
            if (old.get("userId").getAsInt() == uid && old.get("jobID").getAsInt() == jid) {
                st.list("questionnaireAnswers").remove(old);
                break;
            }
        }
        JsonObject rec = obj("jobID", jid);
        rec.addProperty("userId", uid);
        rec.addProperty("submittedOn", now());
        rec.add("answers", answers);
        st.list("questionnaireAnswers").add(rec);
        return Reply.json(obj("status", "submitted"));
    }

    /** Radio: one choiceId; checkbox: array of choiceIds; text: string. Returns an error message or null. */
    static String checkAnswer(JsonObject questionnaire, JsonElement e) {
        if (!e.isJsonObject() || !e.getAsJsonObject().has("questionId") || !e.getAsJsonObject().has("answer")) return "Each answer needs questionId and answer";
        JsonObject a = e.getAsJsonObject();
        JsonObject question = null;
        for (JsonElement qe : questionnaire.getAsJsonArray("questions")) {
            if (a.get("questionId").isJsonPrimitive() && str(qe.getAsJsonObject(), "questionId").equals(a.get("questionId").getAsString())) question = qe.getAsJsonObject();
        }
        if (question == null) return "Unknown question: " + a.get("questionId");
        Set<String> choices = new HashSet<>();
        for (JsonElement c : question.getAsJsonArray("answerChoices")) choices.add(str(c.getAsJsonObject(), "choiceId"));
        JsonElement ans = a.get("answer");
        switch (num(question, "answerType")) {
            case 1:
                return ans.isJsonPrimitive() && choices.contains(ans.getAsString()) ? null : "Question " + a.get("questionId") + " needs one of its choices";
            case 2:
                if (!ans.isJsonArray()) return "Question " + a.get("questionId") + " needs an array of choices";
                for (JsonElement c : ans.getAsJsonArray()) if (!c.isJsonPrimitive() || !choices.contains(c.getAsString())) return "Unknown choice " + c + " for question " + a.get("questionId");
                return null;
            default:
                return ans.isJsonPrimitive() ? null : "Question " + a.get("questionId") + " needs a text answer";
        }
    }

    Reply alerts(Req r) {
        JsonArray out = new JsonArray();
        for (JsonObject a : objects("alerts")) {
            if (a.get("userId").getAsInt() != r.user.get("id").getAsInt()) continue;
            List<JsonObject> found = runSearch(str(a, "searchKey"), str(a, "region"));
            int fresh = 0;
            for (JsonObject j : found) if (str(j, "postedOn").compareTo(str(a, "lastRunDate")) > 0) fresh++;
            JsonObject o = a.deepCopy();
            o.remove("userId");
            o.addProperty("newResults", fresh);
            o.addProperty("totalResults", found.size());
            out.add(o);
        }
        return Reply.json(obj("jobAlerts", out));
    }

    // ---------------------------------------------------------------- CVs

    List<JsonObject> cvsOf(JsonObject user) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject cv : objects("cvs")) if (cv.get("userId").getAsInt() == user.get("id").getAsInt()) out.add(cv);
        return out;
    }

    JsonObject ownCv(Req r, int cvId) {
        JsonObject cv = find("cvs", "cvID", cvId);
        return cv != null && cv.get("userId").getAsInt() == r.user.get("id").getAsInt() ? cv : null;
    }

    JsonArray cvSummaries(JsonObject user) {
        JsonArray out = new JsonArray();
        for (JsonObject cv : cvsOf(user)) {
            int viewed = num(cv, "timesViewed"), searched = num(cv, "timesSearched"), apps = 0;
            for (JsonObject a : objects("applications")) if (num(a, "cvID") == cv.get("cvID").getAsInt()) apps++;
            JsonObject o = obj("cvID", cv.get("cvID"));
            o.addProperty("title", str(cv, "title"));
            o.addProperty("cvHTML", str(cv, "cvHTML"));
            o.addProperty("lastUpdated", str(cv, "lastUpdated"));
            o.addProperty("timesViewed", viewed);
            o.addProperty("numTimesCVViewed", viewed);
            o.addProperty("timesSearched", searched);
            o.addProperty("numTimesCVSearched", searched);
            o.addProperty("numApplications", apps);
            o.addProperty("cvSearchRatio", searched == 0 ? 0.0 : Math.round(100.0 * viewed / searched) / 100.0);
            o.addProperty("isDefault", cv.has("isDefault") && cv.get("isDefault").getAsBoolean());
            out.add(o);
        }
        return out;
    }

    Reply sendCv(Req r) {
        JsonObject cv = ownCv(r, intParam(r, "cvID", 0));
        if (cv == null) return Reply.error(400, "Please choose one of your CVs");
        String email = nz(r.param("email")).trim();
        if (email.isEmpty()) return Reply.error(400, "Please enter an e-mail address");
        if (!email.matches(EMAIL)) return Reply.error(400, "Please enter a valid e-mail address");
        JsonObject rec = obj("cvID", cv.get("cvID"));
        rec.addProperty("userId", r.user.get("id").getAsInt());
        rec.addProperty("email", email);
        rec.addProperty("sentOn", now());
        st.list("sentCvEmails").add(rec);
        return Reply.json(obj("status", "sent"));
    }

    Reply refreshCv(Req r) {
        JsonObject cv = ownCv(r, Integer.parseInt(r.var("cvId")));
        if (cv == null) return Reply.error(400, "Please choose one of your CVs");
        cv.addProperty("lastUpdated", today());
        return Reply.json(obj("lastUpdated", today()));
    }

    String tooMany(Req r) {
        if (!"js".equals(str(r.user, "userType"))) return "Only job seekers have CVs";
        return cvsOf(r.user).size() >= MAX_CVS ? "You can keep at most " + MAX_CVS + " CVs" : null;
    }

    JsonObject newCv(Req r, String title) {
        JsonObject cv = obj("cvID", st.nextId("cvID"));
        cv.addProperty("userId", r.user.get("id").getAsInt());
        cv.addProperty("title", title);
        cv.addProperty("lastUpdated", today());
        cv.addProperty("timesViewed", 0);
        cv.addProperty("timesSearched", 0);
        cv.addProperty("isDefault", cvsOf(r.user).isEmpty());
        cv.addProperty("cell_phone", "");
        cv.addProperty("last_salary_value", "");
        cv.addProperty("career_level", 0);
        cv.addProperty("trgt_locations", "");
        cv.addProperty("visa_status", 0);
        cv.addProperty("salary_currency", 0);
        cv.addProperty("skills", "");
        cv.add("experiences", new JsonArray());
        cv.add("education", new JsonArray());
        return cv;
    }

    Reply importCv(Req r) {
        String err = tooMany(r);
        if (err != null) return Reply.error(400, err);
        byte[] file = r.file("cv_file");
        if (file == null || file.length == 0) return Reply.error(400, "Please choose a CV file");
        String name = nz(r.fileName("cv_file"));
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        String title = name.replaceAll("\\.[A-Za-z0-9]{1,5}$", "").replaceAll("[_\\-]+", " ").trim();
        JsonObject cv = newCv(r, title.isEmpty() ? "Uploaded CV" : title);
        cv.addProperty("fileName", name);
        cv.addProperty("fileSize", file.length);
        String text = new String(file, StandardCharsets.UTF_8);
        if (text.chars().allMatch(c -> c >= 32 || c == '\n' || c == '\r' || c == '\t')) cv.addProperty("fileText", text.length() > 4000 ? text.substring(0, 4000) : text);
        renderCv(cv);
        st.list("cvs").add(cv);
        return Reply.json(obj("cvID", cv.get("cvID")));
    }

    /**
     * cv_obj as model/CvBuilder.toString() writes it: countryCode, mobileNumber, visaStatus (display name),
     * targetJob{title, location, careerLevel, jobRole, industry} (display names),
     * experience{startYear, startMonth, endYear, endMonth, country, city (ISO), province, cityText (names),
     * companyName, industry, position, workDescription, jobRole, current},
     * education{degreeCode (display name), institution, completionYear, completionMonth, country, city (ISO, "" for
     * a typed city), countryName, cityName}.
     */
    Reply createCv(Req r) {
        String err = tooMany(r);
        if (err != null) return Reply.error(400, err);
        JsonObject in, target, exp, edu;
        try {
            in = JsonParser.parseString(nz(r.param("cv_obj"))).getAsJsonObject();
            target = in.getAsJsonObject("targetJob");
            exp = in.getAsJsonObject("experience");
            edu = in.getAsJsonObject("education");
            if (target == null || exp == null || edu == null) throw new IllegalStateException();
        } catch (RuntimeException e) {
            return Reply.error(400, "cv_obj must be a JSON object with targetJob, experience and education");
        }
        String title = str(target, "title").trim();
        if (title.isEmpty()) return Reply.error(400, "The CV title is required");
        JsonObject cv = newCv(r, title);
        String cc = str(in, "countryCode").trim(), mobile = str(in, "mobileNumber").trim();
        cv.addProperty("cell_phone", mobile.isEmpty() ? "" : cc + "@" + mobile);
        cv.addProperty("visa_status", optionValue("visaList", str(in, "visaStatus")));
        cv.addProperty("career_level", optionValue("careerLevel", str(target, "careerLevel")));
        cv.addProperty("trgt_locations", optionCode("targetlocList", str(target, "location")));
        cv.addProperty("trgt_job_role", optionValue("jobRoleList", str(target, "jobRole")));
        cv.addProperty("trgt_industry", optionValue("industryList", str(target, "industry")));
        boolean current = exp.has("current") && exp.get("current").getAsBoolean();
        JsonObject e = obj("start_month", str(exp, "startMonth"));
        e.addProperty("start_year", str(exp, "startYear"));
        e.addProperty("end_month", current ? "" : str(exp, "endMonth"));
        e.addProperty("end_year", current ? "" : str(exp, "endYear"));
        e.addProperty("company_name", str(exp, "companyName"));
        e.addProperty("position", str(exp, "position"));
        e.addProperty("description", str(exp, "workDescription"));
        e.addProperty("country", str(exp, "country"));
        e.addProperty("city", str(exp, "city"));
        e.addProperty("area", str(exp, "city").isEmpty() ? str(exp, "cityText") : "");
        e.addProperty("industry_id", optionValue("industryList", str(exp, "industry")));
        e.addProperty("role_id", optionValue("jobRoleList", str(exp, "jobRole")));
        cv.getAsJsonArray("experiences").add(e);
        JsonObject d = obj("institution", str(edu, "institution"));
        d.addProperty("end_month", str(edu, "completionMonth"));
        d.addProperty("end_year", str(edu, "completionYear"));
        d.addProperty("major", "");
        d.addProperty("country", str(edu, "country"));
        d.addProperty("city", str(edu, "city"));
        d.addProperty("area", str(edu, "city").isEmpty() ? str(edu, "cityName") : "");
        d.addProperty("degree", optionValue("degreesList", str(edu, "degreeCode")));
        cv.getAsJsonArray("education").add(d);
        renderCv(cv);
        st.list("cvs").add(cv);
        return Reply.json(obj("cvID", cv.get("cvID")));
    }

    /** The user's default CV, else the latest one. */
    JsonObject mainCv(JsonObject user) {
        JsonObject best = null;
        for (JsonObject cv : cvsOf(user)) {
            if (cv.has("isDefault") && cv.get("isDefault").getAsBoolean()) return cv;
            if (best == null || str(cv, "lastUpdated").compareTo(str(best, "lastUpdated")) >= 0) best = cv;
        }
        return best;
    }

    /** The flat shape EditCv reads (model/CvDetails). */
    Reply cvForEdit(Req r) {
        JsonObject cv = mainCv(r.user);
        if (cv == null) return Reply.error(400, "You have not created any CV yet");
        JsonObject o = obj("cv_id", cv.get("cvID"));
        o.addProperty("cv_title", str(cv, "title"));
        o.addProperty("cell_phone", str(cv, "cell_phone"));
        o.addProperty("last_salary_value", str(cv, "last_salary_value"));
        o.addProperty("career_level_org", num(cv, "career_level"));
        o.addProperty("cv_trgt_locations_org", str(cv, "trgt_locations"));
        o.addProperty("visa_status_org", num(cv, "visa_status"));
        o.addProperty("last_salary_currency_org", num(cv, "salary_currency"));
        JsonObject exps = new JsonObject(), edus = new JsonObject();
        int i = 0;
        for (JsonElement e : cv.getAsJsonArray("experiences")) {
            JsonObject x = e.getAsJsonObject(), y = new JsonObject();
            for (String k : new String[]{"start_month", "start_year", "end_month", "end_year", "company_name", "position", "description", "country", "city", "area"}) y.addProperty(k, str(x, k));
            y.addProperty("industry_id_org", num(x, "industry_id"));
            y.addProperty("roles_list_org", num(x, "role_id"));
            exps.add("exp" + (++i), y);
        }
        i = 0;
        for (JsonElement e : cv.getAsJsonArray("education")) {
            JsonObject x = e.getAsJsonObject(), y = new JsonObject();
            for (String k : new String[]{"institution", "end_month", "end_year", "major", "country", "city", "area"}) y.addProperty(k, str(x, k));
            y.addProperty("degree_org", num(x, "degree"));
            edus.add("edu" + (++i), y);
        }
        o.add("cv_experiences", exps);
        o.add("cv_education", edus);
        return Reply.json(o);
    }

    /** cv_obj = {"cvSections":[{"name":..,"fields":[{"name":..,"value":..}]}]} (callback/CvUrls format); edits the last experience/education entry. */
    Reply editCv(Req r) {
        JsonObject stored = ownCv(r, intParam(r, "cvid", 0));
        if (stored == null) return Reply.error(400, "Please choose one of your CVs");
        JsonObject cv = stored.deepCopy(); // changes are kept only if the whole cv_obj applies
        JsonArray sections;
        try {
            sections = JsonParser.parseString(nz(r.param("cv_obj"))).getAsJsonObject().getAsJsonArray("cvSections");
            if (sections == null) throw new IllegalStateException();
        } catch (RuntimeException e) {
            return Reply.error(400, "cv_obj must be a JSON object with cvSections");
        }
        JsonObject exp = last(cv.getAsJsonArray("experiences")), edu = last(cv.getAsJsonArray("education"));
        for (JsonElement se : sections) {
            JsonObject s = se.getAsJsonObject();
            for (JsonElement fe : s.getAsJsonArray("fields")) {
                JsonObject f = fe.getAsJsonObject();
                String field = str(f, "name");
                JsonElement v = f.get("value");
                String sv = v != null && v.isJsonPrimitive() ? v.getAsString().trim() : "";
                switch (str(s, "name") + "." + field) {
                    case "contact.mobilePhone": {
                        String cc = str(v.getAsJsonObject(), "countryCode"), no = str(v.getAsJsonObject(), "mobileNumber");
                        cv.addProperty("cell_phone", no.isEmpty() ? cc : cc + "@" + no);
                        break;
                    }
                    case "targetJob.title":
                        if (sv.isEmpty()) return Reply.error(400, "The CV title is required");
                        cv.addProperty("title", sv);
                        break;
                    case "targetJob.location": cv.addProperty("trgt_locations", sv); break;
                    case "targetJob.careerLevel": cv.addProperty("career_level", intOf(sv)); break;
                    case "targetJob.last_salary_value": cv.addProperty("last_salary_value", sv); break;
                    case "targetJob.last_salary_currency": cv.addProperty("salary_currency", intOf(sv)); break;
                    case "personal.visa": cv.addProperty("visa_status", intOf(sv)); break;
                    case "personal.visa_expiry_date": cv.addProperty("visa_expiry_date", sv); break;
                    case "experience.startDate":
                        exp.addProperty("start_month", str(v.getAsJsonObject(), "month"));
                        exp.addProperty("start_year", str(v.getAsJsonObject(), "year"));
                        break;
                    case "experience.endDate":
                        exp.addProperty("end_month", str(v.getAsJsonObject(), "month"));
                        exp.addProperty("end_year", str(v.getAsJsonObject(), "year"));
                        break;
                    case "experience.location": setLocation(exp, str(v.getAsJsonObject(), "city")); break;
                    case "experience.companyName": exp.addProperty("company_name", sv); break;
                    case "experience.companyIndustry": exp.addProperty("industry_id", intOf(sv)); break;
                    case "experience.jobRole": exp.addProperty("role_id", intOf(sv)); break;
                    case "experience.position": exp.addProperty("position", sv); break;
                    case "experience.workDescription": exp.addProperty("description", sv); break;
                    case "education.institution": edu.addProperty("institution", sv); break;
                    case "education.location": setLocation(edu, str(v.getAsJsonObject(), "city")); break;
                    case "education.degree": edu.addProperty("degree", intOf(sv)); break;
                    case "education.completionDate":
                        edu.addProperty("end_month", str(v.getAsJsonObject(), "month"));
                        edu.addProperty("end_year", str(v.getAsJsonObject(), "year"));
                        break;
                    case "education.major": edu.addProperty("major", sv); break;
                    default: return Reply.error(400, "Unknown CV field: " + str(s, "name") + "." + field);
                }
            }
        }
        cv.addProperty("lastUpdated", today());
        renderCv(cv);
        for (java.util.Map.Entry<String, JsonElement> e : cv.entrySet()) stored.add(e.getKey(), e.getValue());
        return Reply.json(obj("status", "saved"));
    }

    /** A location value is "country,city,area" (as /cv/ sends it) or a single country/city code. */
    static void setLocation(JsonObject entry, String value) {
        String[] p = (value + ",,").split(",", -1);
        if (value.contains(",")) {
            entry.addProperty("country", p[0]);
            entry.addProperty("city", p[1]);
            entry.addProperty("area", p[2]);
        } else if (value.contains("-")) {
            entry.addProperty("country", value.substring(0, value.indexOf('-')));
            entry.addProperty("city", value);
        } else {
            entry.addProperty("country", value);
        }
    }

    /** Employers may view any CV (and the view is counted); a job seeker only their own. */
    Reply viewCv(Req r) throws Exception {
        if ("emp".equals(str(r.user, "userType"))) return EmployerApi.viewCv(r);
        JsonObject cv = find("cvs", "cvID", Integer.parseInt(r.var("cvId")));
        if (cv == null) return Reply.error(400, "No such CV");
        boolean employer = "emp".equals(str(r.user, "userType"));
        if (!employer && cv.get("userId").getAsInt() != r.user.get("id").getAsInt()) return Reply.error(400, "You can only view your own CVs");
        if (employer) {
            cv.addProperty("timesViewed", num(cv, "timesViewed") + 1);
            int emp = r.user.get("id").getAsInt();
            for (JsonObject a : objects("applications")) {
                JsonObject j = job(num(a, "jobID"));
                if (num(a, "cvID") == cv.get("cvID").getAsInt() && j != null && (num(j, "employerId") == emp || j.has("sharedWith") && j.getAsJsonArray("sharedWith").contains(new JsonPrimitive(emp))))
                    a.addProperty("viewed", true);
            }
        }
        JsonObject o = obj("cvID", String.valueOf(cv.get("cvID").getAsInt()));
        o.addProperty("cvHTML", str(cv, "cvHTML"));
        return Reply.json(obj("viewCV", one(o)));
    }

    /** Builds the CV's HTML (single line) from its data and stores it as cvHTML. */
    void renderCv(JsonObject cv) {
        JsonObject u = st.userById(cv.get("userId").getAsInt());
        StringBuilder h = new StringBuilder("<div class=\"cv\">");
        if (u != null) {
            h.append("<h2>").append(esc(str(u, "firstName") + " " + str(u, "lastName"))).append("</h2>");
            h.append("<p>").append(esc(str(u, "email"))).append(" | ").append(esc(str(cv, "cell_phone").replace("@", " "))).append("</p>");
        }
        h.append("<h3>").append(esc(str(cv, "title"))).append("</h3>");
        if (!str(cv, "trgt_locations").isEmpty()) h.append("<p>Target location: ").append(esc(countryName(str(cv, "trgt_locations")))).append("</p>");
        if (!str(cv, "skills").isEmpty()) h.append("<p>Skills: ").append(esc(str(cv, "skills"))).append("</p>");
        if (cv.has("experiences") && cv.getAsJsonArray("experiences").size() > 0) {
            h.append("<h4>Experience</h4>");
            for (JsonElement e : cv.getAsJsonArray("experiences")) {
                JsonObject x = e.getAsJsonObject();
                String end = str(x, "end_year").isEmpty() ? "present" : str(x, "end_month") + "/" + str(x, "end_year");
                h.append("<p><b>").append(esc(str(x, "position"))).append("</b>, ").append(esc(str(x, "company_name")))
                        .append(" (").append(esc(str(x, "start_month") + "/" + str(x, "start_year"))).append(" - ").append(esc(end)).append(")<br>")
                        .append(esc(str(x, "description"))).append("</p>");
            }
        }
        if (cv.has("education") && cv.getAsJsonArray("education").size() > 0) {
            h.append("<h4>Education</h4>");
            for (JsonElement e : cv.getAsJsonArray("education")) {
                JsonObject x = e.getAsJsonObject();
                h.append("<p><b>").append(esc(str(x, "institution"))).append("</b> ").append(esc(str(x, "major")))
                        .append(" (").append(esc(str(x, "end_month") + "/" + str(x, "end_year"))).append(")</p>");
            }
        }
        if (cv.has("fileName")) {
            h.append("<h4>Attached file</h4><p>").append(esc(str(cv, "fileName"))).append(" (").append(num(cv, "fileSize")).append(" bytes)</p>");
            if (cv.has("fileText")) h.append("<p>").append(esc(str(cv, "fileText")).replaceAll("\r?\n", "<br>").replace("\t", " ")).append("</p>");
        }
        cv.addProperty("cvHTML", h.append("</div>").toString());
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("} {", "}&#32;{");
    }

    // ---------------------------------------------------------------- profile

    JsonObject profile(JsonObject u) {
        JsonObject p = new JsonObject();
        for (String k : new String[]{"firstName", "lastName", "email", "phone1", "phone2", "addressLine1", "addressLine2"}) p.addProperty(k, str(u, k));
        p.addProperty("picture", server.imageUrl(str(u, "picture")));
        return p;
    }

    /** Multipart: fname, lname, email, phone1, phone2, addressLine1, addressLine2, file myPicture; only parts sent are changed. */
    Reply updateProfile(Req r) {
        JsonObject u = r.user;
        String email = r.param("email");
        if (email != null && !email.trim().isEmpty()) {
            email = email.trim();
            if (!email.matches(EMAIL)) return Reply.error(400, "Please enter a valid e-mail address");
            JsonObject other = userByLogin(email);
            if (other != null && other != u) return Reply.error(400, "This e-mail address is already registered");
            if ("js".equals(str(u, "userType")) && str(u, "username").equalsIgnoreCase(str(u, "email"))) u.addProperty("username", email);
            u.addProperty("email", email);
        }
        String[][] map = {{"fname", "firstName"}, {"lname", "lastName"}, {"phone1", "phone1"}, {"phone2", "phone2"}, {"addressLine1", "addressLine1"}, {"addressLine2", "addressLine2"}};
        for (String[] m : map) if (r.param(m[0]) != null) u.addProperty(m[1], r.param(m[0]).trim());
        byte[] pic = r.file("myPicture");
        if (pic != null && pic.length > 0) {
            boolean png = pic.length > 4 && pic[1] == 'P' && pic[2] == 'N' && pic[3] == 'G';
            String name = "user" + u.get("id").getAsInt() + "_" + st.nextId("pictureNo") + (png ? ".png" : ".jpg");
            st.images.put(name, pic);
            u.addProperty("picture", name);
        }
        for (JsonObject cv : cvsOf(u)) renderCv(cv); // the CV pages show name and e-mail
        return Reply.json(obj("profile", profile(u)));
    }

    // ---------------------------------------------------------------- messages and notification settings

    Reply mailbox(Req r) {
        String folder = nz(r.param("folder"));
        boolean sent = folder.equalsIgnoreCase("sent");
        if (!sent && !folder.equalsIgnoreCase("InboxMssgs")) return Reply.error(400, "unknown folder: " + folder);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : objects("messages")) {
            if (m.get("userId").getAsInt() == r.user.get("id").getAsInt() && str(m, "folder").equals(sent ? "sent" : "inbox")) list.add(m);
        }
        list.sort(Comparator.comparing((JsonObject m) -> str(m, "messageDate")).reversed());
        JsonArray out = new JsonArray();
        for (JsonObject m : list) {
            JsonObject o = messageHead(m);
            if (!sent) {
                o.addProperty("read", m.get("read").getAsBoolean() ? "t" : "f");
                o.addProperty("is_archived", m.get("is_archived").getAsBoolean() ? "1" : "0");
            }
            out.add(o);
        }
        return Reply.json(obj("Mssgs", out));
    }

    static JsonObject messageHead(JsonObject m) {
        JsonObject o = obj("messageId", String.valueOf(num(m, "messageId")));
        o.addProperty("messageSubject", str(m, "messageSubject"));
        o.addProperty("sender", str(m, "sender"));
        o.addProperty("messageDate", str(m, "messageDate"));
        return o;
    }

    JsonObject ownMessage(Req r, String id) {
        JsonObject m = find("messages", "messageId", intOf(nz(id).trim()));
        return m != null && m.get("userId").getAsInt() == r.user.get("id").getAsInt() ? m : null;
    }

    Reply message(Req r) {
        JsonObject m = ownMessage(r, r.param("message_id"));
        if (m == null) return Reply.error(400, "No such message");
        m.addProperty("read", true);
        JsonObject o = messageHead(m);
        o.addProperty("messageBody", str(m, "messageBody"));
        o.addProperty("reply_p", str(m, "folder").equals("inbox") && m.has("replyAllowed") && m.get("replyAllowed").getAsBoolean() ? "1" : "0");
        return Reply.json(obj("message", one(o)));
    }

    Reply reply(Req r) {
        JsonObject m = ownMessage(r, r.param("message_id"));
        if (m == null) return Reply.error(400, "No such message");
        if (!str(m, "folder").equals("inbox") || !m.has("replyAllowed") || !m.get("replyAllowed").getAsBoolean()) return Reply.error(400, "This message cannot be answered");
        String body = nz(r.param("reply_body")).trim();
        if (body.isEmpty()) return Reply.error(400, "Please write a reply");
        String me = str(r.user, "firstName") + " " + str(r.user, "lastName");
        JsonObject s = obj("messageId", st.nextId("messageId"));
        s.addProperty("userId", r.user.get("id").getAsInt());
        s.addProperty("folder", "sent");
        String subject = str(m, "messageSubject");
        s.addProperty("messageSubject", subject.startsWith("Re: ") ? subject : "Re: " + subject);
        s.addProperty("sender", me);
        s.addProperty("senderId", r.user.get("id").getAsInt());
        s.addProperty("recipient", str(m, "sender"));
        s.addProperty("recipientId", num(m, "senderId"));
        s.addProperty("messageDate", now());
        s.addProperty("messageBody", "<p>" + esc(body).replaceAll("\r?\n", "<br>") + "</p>");
        s.addProperty("read", true);
        s.addProperty("is_archived", false);
        s.addProperty("replyAllowed", false);
        s.addProperty("inReplyTo", num(m, "messageId"));
        st.list("messages").add(s);
        JsonObject o = obj("status", "sent");
        o.addProperty("message", "<p>Your reply to <b>" + esc(str(m, "sender")) + "</b> has been sent.</p>");
        return Reply.json(obj("MessageReply", one(o)));
    }

    Reply updateNotifications(Req r) {
        JsonObject n = r.user.getAsJsonObject("notifications");
        for (String k : new String[]{"cvViewed", "jobSavedSearches", "cvContactsRevealed", "cvAppearedInSearches"}) {
            String v = r.param(k);
            if (v == null) continue;
            if (!v.equals("true") && !v.equals("false")) return Reply.error(400, k + " must be true or false");
            n.addProperty(k, v.equals("true"));
        }
        return Reply.json(obj("notifications", one(n)));
    }

    // ---------------------------------------------------------------- helpers

    List<JsonObject> objects(String key) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : st.list(key)) out.add(e.getAsJsonObject());
        return out;
    }

    JsonObject find(String list, String key, int id) {
        for (JsonObject o : objects(list)) if (o.has(key) && num(o, key) == id) return o;
        return null;
    }

    /** A cv item's value given its value or its display name; 0 when unknown. */
    int optionValue(String list, String valueOrName) {
        for (JsonElement e : st.data.getAsJsonObject("cvItems").getAsJsonArray(list)) {
            JsonObject o = e.getAsJsonObject();
            if (str(o, "value").equals(valueOrName) || str(o, "displayName").equalsIgnoreCase(valueOrName)) return intOf(str(o, "value"));
        }
        return intOf(valueOrName);
    }

    /** A cv item's (text) value given its value or its display name; "" when unknown. */
    String optionCode(String list, String valueOrName) {
        for (JsonElement e : st.data.getAsJsonObject("cvItems").getAsJsonArray(list)) {
            JsonObject o = e.getAsJsonObject();
            if (str(o, "value").equals(valueOrName) || str(o, "displayName").equalsIgnoreCase(valueOrName)) return str(o, "value");
        }
        return "";
    }

    static JsonObject last(JsonArray a) {
        if (a.size() == 0) a.add(new JsonObject());
        return a.get(a.size() - 1).getAsJsonObject();
    }

    static JsonObject obj(String k, Object v) {
        JsonObject o = new JsonObject();
        if (v instanceof JsonElement) o.add(k, (JsonElement) v);
        else if (v instanceof Number) o.addProperty(k, (Number) v);
        else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
        else o.addProperty(k, v == null ? null : v.toString());
        return o;
    }

    static JsonArray one(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    static String str(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "";
    }

    static int num(JsonObject o, String k) {
        return intOf(str(o, k));
    }

    static int intOf(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static int intParam(Req r, String name, int dflt) {
        String v = r.param(name);
        return v == null || v.trim().isEmpty() ? dflt : intOf(v);
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String today() {
        return LocalDate.now().toString();
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }
}
