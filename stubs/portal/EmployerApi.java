// Stand-in for the portal server, which cannot be had here: every employer request (own and shared jobs, posting,
// applicant stages, CV search and saved searches, folders, CV actions, letters, activities, profile) plus the
// shared option lists (/dynamic_list/) and the employer's questionnaires. Answers are computed from the state.
package portal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class EmployerApi {
    static final String EMAIL = "[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+";
    static final String[] SEARCH_KEYS = {"keyword", "keyword_operator", "residence", "nationality", "jb_title", "jb_title_operator", "gender",
            "special_needs", "first_name", "middle_name", "last_name", "email_address", "mobile_phone", "cv_source"};
    static final int PAGE = 10;

    /** A mistake the request carries: answered 400 {"errorMessage": ...}. */
    static final class Bad extends RuntimeException {
        Bad(String message) {
            super(message);
        }
    }

    private final PortalServer server;
    private final State st;

    private EmployerApi(PortalServer server) {
        this.server = server;
        this.st = server.state;
    }

    public static void register(PortalServer s) {
        EmployerApi a = new EmployerApi(s);
        s.route("GET", "/dynamic_list/", false, a::dynamicList);
        s.route("*", "/emp/questionnaires/listing/", true, a.emp(a::questionnaires));
        // jobs and applicants
        s.route("GET", "/emp/job/myjobs/", true, a.emp(a::myJobs));
        s.route("POST", "/emp/job/activation/{jobId}/", true, a.emp(a::activate));
        s.route("POST", "/job/post/", true, a.emp(a::postJob));
        s.route("POST", "/emp/job/application-stages/", true, a.emp(a::stages));
        s.route("GET", "/emp/job/applicants/cvs/listing/", true, a.emp(a::applicants));
        s.route("*", "/emp/cv/update-stage/", true, a.emp(a::updateStage));
        s.route("GET", "/emp/job/get-jobs-list/", true, a.emp(a::jobsList));
        s.route("POST", "/emp/cv/move-to-job/", true, a.emp(a::moveToJob));
        // CV search, saved searches, folders
        s.route("POST", "/emp/cv/search/", true, a.emp(a::search));
        s.route("POST", "/emp/saved-search/list/", true, a.emp(a::savedSearches));
        s.route("POST", "/emp/folders/list/", true, a.emp(a::folders));
        s.route("POST", "/emp/folders/view/", true, a.emp(a::folderView));
        s.route("POST", "/emp/cv/copy/", true, a.emp(a::copy));
        // CV actions (POST /cv/view/<id>/ is SeekerApi's route: it should hand employers to EmployerApi.viewCv)
        s.route("GET", "/emp/cv/view/{cvId}/", true, a.emp(a::view));
        s.route("POST", "/emp/cv/share/", true, a.emp(a::share));
        s.route("GET", "/emp/cv/add-note/{cvid}/", true, a.emp(a::addNote));
        s.route("GET", "/emp/cv/get-tags/", true, a.emp(a::tags));
        s.route("GET", "/emp/cv/add-tag/{cvid}/", true, a.emp(a::addTag));
        s.route("GET", "/emp/letters/get/", true, a.emp(a::letters));
        s.route("POST", "/emp/letters/load/", true, a.emp(a::letter));
        s.route("POST", "/emp/cv/contact/", true, a.emp(a::contact));
        s.route("GET", "/emp/cv/activities/", true, a.emp(a::activities));
        // profile
        s.route("GET", "/emp/profile/", true, a.emp(a::profile));
        s.route("POST", "/emp/profile/update/", true, a.emp(a::updateProfile));
    }

    /** The employer view of a CV ({"viewCV":[{"cvID","cvHTML"}]}), for the /cv/view/<cvId>/ route when the user is an employer. */
    public static Reply viewCv(Req r) throws Exception {
        EmployerApi a = new EmployerApi(r.server);
        return a.emp(a::view).handle(r);
    }

    private Handler emp(Handler h) {
        return r -> {
            if (r.user == null) return Reply.error(401, "login required");
            if (!"emp".equals(str(r.user, "userType"))) return Reply.error(403, "This page is for employer accounts only");
            try {
                return h.handle(r);
            } catch (Bad b) {
                return Reply.error(400, b.getMessage());
            }
        };
    }

    // ---------------------------------------------------------------- option lists

    Reply dynamicList(Req r) {
        String wanted = nz(r.param("items_list")).trim();
        if (wanted.isEmpty()) return Reply.error(400, "items_list is required");
        JsonObject all = st.data.getAsJsonObject("dynamicList"), out = new JsonObject();
        for (String name : wanted.split(",")) {
            name = name.trim();
            if (name.isEmpty()) continue;
            if (all == null || !all.has(name)) return Reply.error(400, "Unknown list: " + name);
            out.add(name, all.get(name).deepCopy());
        }
        return Reply.json(obj("dynamicList", out));
    }

    Reply questionnaires(Req r) {
        JsonArray out = new JsonArray();
        for (int qid : ownQuestionnaires(me(r))) {
            JsonObject q = find("questionnaires", "questionnaireId", qid);
            if (q == null) continue;
            JsonObject o = obj("id", String.valueOf(qid));
            o.addProperty("name", str(q, "name"));
            out.add(o);
        }
        return Reply.json(obj("questionnaires", out));
    }

    List<Integer> ownQuestionnaires(int me) {
        List<Integer> ids = new ArrayList<>();
        for (JsonObject o : objects("emp_questionnaires")) if (num(o, "employerId") == me) ids.add(num(o, "questionnaireId"));
        return ids;
    }

    // ---------------------------------------------------------------- jobs

    Reply myJobs(Req r) {
        int me = me(r);
        boolean sharedOnly = "1".equals(nz(r.param("shared_jobs_only")).trim());
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject j : objects("jobs")) {
            boolean mine = num(j, "employerId") == me;
            if (sharedOnly ? !mine && sharedWith(j, me) : mine) found.add(j);
        }
        found.sort(Comparator.comparing((JsonObject j) -> str(j, "postedOn")).thenComparingInt(j -> num(j, "jobID")).reversed());
        JsonArray out = new JsonArray();
        for (JsonObject j : found) {
            JsonObject o = obj("id", String.valueOf(num(j, "jobID")));
            o.addProperty("title", str(j, "jobTitle"));
            o.addProperty("applicantsCount", String.valueOf(applicationsOf(num(j, "jobID")).size()));
            o.addProperty("status", jobStatus(j));
            o.addProperty("expiration", str(j, "expiration"));
            o.addProperty("viewCount", String.valueOf(num(j, "viewCount")));
            out.add(o);
        }
        return Reply.json(obj("jobs", out));
    }

    /** Sets the job active (an expired job gets 30 more days); active=0 sets it inactive. */
    Reply activate(Req r) {
        String id = r.var("jobId"), posted = nz(r.param("job_id")).trim();
        if (!posted.isEmpty() && !posted.equals(id)) throw new Bad("job_id does not match the job in the address");
        JsonObject j = ownJob(r, id);
        boolean on = !"0".equals(nz(r.param("active")).trim());
        j.addProperty("status", on ? "active" : "inactive");
        if (on && !str(j, "expiration").isEmpty() && str(j, "expiration").compareTo(today()) < 0)
            j.addProperty("expiration", LocalDate.now().plusDays(30).toString());
        JsonObject o = obj("jobID", String.valueOf(num(j, "jobID")));
        o.addProperty("status", jobStatus(j));
        o.addProperty("expiration", str(j, "expiration"));
        o.addProperty("message", "Job JB" + num(j, "jobID") + " is " + (on ? "activated" : "deactivated"));
        return Reply.json(o);
    }

    Reply postJob(Req r) {
        int me = me(r);
        List<String> errors = new ArrayList<>();
        String title = nz(r.param("job_title")).trim(), description = nz(r.param("job_description")).trim(), skills = nz(r.param("jb_skills")).trim();
        if (title.isEmpty()) errors.add("Enter the job title");
        else if (title.length() > 150) errors.add("The job title may have at most 150 characters");
        if (description.isEmpty()) errors.add("Enter the job description");
        else if (description.length() > 4000) errors.add("The job description may have at most 4000 characters");
        if (skills.isEmpty()) errors.add("Enter the skills");
        String location = nz(r.param("job_location")).trim();
        if (country(location) == null) errors.add("Select the job location");
        String industry = option("company_industry", r.param("job_category"));
        if (industry == null) errors.add("Select the job category");
        String role = option("job_role", r.param("job_role"));
        if (role == null) errors.add("Select the job role");
        String timing = optionalOption("employment_status", r.param("job_timing"), "job timing", errors);
        String jobOption = optionalOption("employment_type", r.param("job_option"), "job option", errors);
        String salary = optionalOption("salary_range", r.param("salary_range"), "salary range", errors);
        String manages = optionalOption("job_manages_others", r.param("job_manages_others"), "manages others", errors);
        String degree = optionalOption("degree", r.param("jb_min_educational_degree"), "minimum degree", errors);
        int vacancies = intOr(r.param("job_number_of_vacancies"), -1);
        if (vacancies < 1 || vacancies > 100) errors.add("The number of vacancies must be between 1 and 100");
        int minExp = intOr(blankTo(r.param("jb_min_work_experience"), "0"), -1), maxExp = intOr(blankTo(r.param("jb_max_work_experience"), "50"), -1);
        if (minExp < 0 || minExp > 50 || maxExp < 0 || maxExp > 50) errors.add("Work experience must be a number of years from 0 to 50");
        else if (minExp > maxExp) errors.add("The minimum work experience is above the maximum");
        String gender = nz(r.param("jb_gender")).trim();
        if (gender.equals("null") || gender.equals("0")) gender = "";
        if (!gender.isEmpty() && option("gender", gender) == null) errors.add("Unknown gender " + gender);
        int contactOption = intOr(blankTo(r.param("jb_submits_contact"), "0"), -1), attachment = intOr(blankTo(r.param("attachment_type"), "0"), -1);
        if (contactOption < 0 || contactOption > 2) errors.add("Unknown contact option");
        if (attachment != 0 && (attachment < 2 || attachment > 5)) errors.add("Unknown attachment type");
        String expiration = LocalDate.now().plusDays(30).toString();
        String year = nz(r.param("jb_year")).trim();
        if (year.matches("\\d{4}")) {
            try {
                LocalDate d = LocalDate.of(Integer.parseInt(year), month(nz(r.param("jb_month"))), Integer.parseInt(nz(r.param("jb_day")).trim()));
                if (d.isBefore(LocalDate.now())) errors.add("The closing date is in the past");
                expiration = d.toString();
            } catch (RuntimeException e) {
                errors.add("The closing date is not a valid date");
            }
        }
        if (!errors.isEmpty()) throw new Bad(String.join("\n", errors));

        String residence = knownCountry(r.param("jb_residence_iso")), citizen = knownCountry(r.param("jb_citizen"));
        int questionnaireId = intOr(r.param("questionnaire_select"), 0);
        if (questionnaireId != 0 && !ownQuestionnaires(me).contains(questionnaireId)) throw new Bad("Unknown questionnaire " + questionnaireId);

        JsonObject j = new JsonObject();
        int id = st.nextId("jobID");
        j.addProperty("jobID", id);
        j.addProperty("employerId", me);
        j.add("sharedWith", new JsonArray());
        j.addProperty("jobTitle", title);
        j.addProperty("companyName", str(r.user, "companyName"));
        j.addProperty("region", location);
        j.addProperty("jobDescription", html(description));
        j.addProperty("jobDescriptionAr", "");
        j.addProperty("jobSkills", html(skills));
        j.addProperty("education", nz(r.param("jb_education")).trim().isEmpty() ? nz(degree) : nz(r.param("jb_education")).trim());
        j.addProperty("postedOn", today());
        j.addProperty("expiration", expiration);
        j.addProperty("status", "active");
        j.addProperty("viewCount", 0);
        j.addProperty("questionnaireStatus", questionnaireId > 0 ? 1 : 0);
        j.addProperty("questionnaireId", questionnaireId);
        j.addProperty("isExternal", "0");
        j.addProperty("ExternalUrl", "");
        j.addProperty("webApplyOnly", false);
        j.addProperty("highlightStatus", 0);
        j.addProperty("industry", industry);
        JsonArray details = new JsonArray();
        details.add(nameValue("Industry", industry));
        details.add(nameValue("Job role", role));
        details.add(nameValue("Employment type", join(timing, jobOption)));
        details.add(nameValue("Salary", nz(salary)));
        details.add(nameValue("Location", country(location)));
        details.add(nameValue("Vacancies", String.valueOf(vacancies)));
        details.add(nameValue("Manages others", nz(manages)));
        j.add("jobDetails", details);
        JsonArray preferred = new JsonArray();
        preferred.add(nameValue("Experience", minExp + " - " + maxExp + " years"));
        preferred.add(nameValue("Degree", nz(degree)));
        preferred.add(nameValue("Residence", residence == null ? "" : country(residence)));
        preferred.add(nameValue("Nationality", citizen == null ? "" : country(citizen)));
        preferred.add(nameValue("Gender", gender.isEmpty() ? "Any" : option("gender", gender)));
        j.add("preferredCandidate", preferred);
        j.addProperty("companyLogo", companyLogo(me));
        j.addProperty("showContact", "1".equals(r.param("show_contact")));
        j.addProperty("contactOption", contactOption);
        j.addProperty("attachmentType", attachment);
        j.addProperty("autoResponse", "1".equals(r.param("jb_auto_response_p")) ? nz(r.param("auto_response_body")) : "");
        st.list("jobs").add(j);
        stagesObject().add(String.valueOf(id), st.data.getAsJsonArray("defaultStages").deepCopy());
        JsonObject o = obj("jobID", String.valueOf(id));
        o.addProperty("message", "Job JB" + id + " posted");
        return Reply.json(o);
    }

    String companyLogo(int me) {
        for (JsonObject j : objects("jobs")) if (num(j, "employerId") == me && !str(j, "companyLogo").isEmpty()) return str(j, "companyLogo");
        return "";
    }

    Reply stages(Req r) {
        JsonObject j = job(r, r.param("jb_id"));
        int id = num(j, "jobID");
        JsonArray out = new JsonArray();
        for (JsonObject s : stagesOf(id)) {
            int count = 0;
            for (JsonObject a : applicationsOf(id)) if (num(a, "stageId") == num(s, "stage_id")) count++;
            JsonObject o = obj("stage_id", String.valueOf(num(s, "stage_id")));
            o.addProperty("stage_title", str(s, "stage_title"));
            o.addProperty("applicants_count", String.valueOf(count));
            out.add(o);
        }
        return Reply.json(obj("application_stages", out));
    }

    /** page counts from 0 (the app asks page=0 first, then page=1 for the next 10); per_page defaults to 10. */
    Reply applicants(Req r) {
        JsonObject j = job(r, r.param("jb_id"));
        int id = num(j, "jobID");
        JsonObject stage = stage(id, r.param("status_id"));
        List<JsonObject> apps = new ArrayList<>();
        for (JsonObject a : applicationsOf(id)) if (num(a, "stageId") == num(stage, "stage_id") && cv(num(a, "cvID")) != null) apps.add(a);
        apps.sort(Comparator.comparing((JsonObject a) -> str(a, "appliedOn")).reversed().thenComparingInt(a -> num(a, "cvID")));
        int perPage = Math.max(1, Math.min(100, intOr(r.param("per_page"), PAGE))), page = Math.max(0, intOr(r.param("page"), 0));
        JsonArray out = new JsonArray();
        for (int i = page * perPage; i < apps.size() && i < (page + 1) * perPage; i++) out.add(cvItem(cv(num(apps.get(i), "cvID"))));
        JsonObject o = obj("cvs", out);
        o.addProperty("overall_count", apps.size());
        return Reply.json(o);
    }

    /** cvid may list several CVs ("3,7"); all must have applied to the job. */
    Reply updateStage(Req r) {
        JsonObject j = job(r, r.param("jb_id"));
        int id = num(j, "jobID");
        JsonObject stage = stage(id, r.param("stage_id"));
        List<JsonObject> moved = new ArrayList<>();
        for (int cvId : idList(r.param("cvid"), "cvid")) {
            JsonObject a = application(id, cvId);
            if (a == null) throw new Bad("CV " + cvId + " has not applied to JB" + id);
            if (!moved.contains(a)) moved.add(a);
        }
        for (JsonObject a : moved) {
            a.addProperty("stageId", num(stage, "stage_id"));
            history(r, num(a, "cvID"), "Moved to stage " + str(stage, "stage_title") + " of JB" + id + " " + str(j, "jobTitle"));
        }
        return Reply.text(moved.size() == 1 ? "CV moved to " + str(stage, "stage_title")
                : moved.size() + " CVs moved to " + str(stage, "stage_title"));
    }

    Reply jobsList(Req r) {
        int me = me(r);
        JsonArray out = new JsonArray();
        for (JsonObject j : objects("jobs")) {
            if (num(j, "employerId") != me) continue;
            JsonObject o = obj("id", String.valueOf(num(j, "jobID")));
            o.addProperty("title", str(j, "jobTitle"));
            out.add(o);
        }
        return Reply.json(obj("jobs", out));
    }

    /** Moves the CV's application (its latest one to the employer's own jobs) to another of the employer's own jobs. */
    Reply moveToJob(Req r) {
        int me = me(r), cvId = intOr(r.param("cvid"), -1);
        JsonObject target = ownJob(r, r.param("jb_id"));
        int targetId = num(target, "jobID");
        if (cv(cvId) == null) throw new Bad("No such CV");
        if (application(targetId, cvId) != null) throw new Bad("This CV is already in JB" + targetId + " " + str(target, "jobTitle"));
        JsonObject from = null;
        for (JsonObject a : objects("applications")) {
            JsonObject j = find("jobs", "jobID", num(a, "jobID"));
            if (num(a, "cvID") == cvId && j != null && num(j, "employerId") == me
                    && (from == null || str(a, "appliedOn").compareTo(str(from, "appliedOn")) > 0)) from = a;
        }
        if (from == null) throw new Bad("This CV has not applied to any of your jobs");
        JsonObject old = find("jobs", "jobID", num(from, "jobID"));
        from.addProperty("jobID", targetId);
        from.addProperty("stageId", inboxStage(targetId));
        String msg = "CV moved from JB" + num(old, "jobID") + " " + str(old, "jobTitle") + " to JB" + targetId + " " + str(target, "jobTitle");
        history(r, cvId, msg);
        return Reply.text(msg);
    }

    // ---------------------------------------------------------------- CV search

    /** With agent_id: runs that saved search's stored criteria. Pages count from 1, 10 CVs a page. */
    Reply search(Req r) {
        Map<String, String> c = new HashMap<>();
        String agent = nz(r.param("agent_id")).trim();
        if (!agent.isEmpty()) {
            JsonObject saved = null;
            for (JsonObject s : objects("savedSearches")) if (str(s, "agent_id").equals(agent) && num(s, "employerId") == me(r)) saved = s;
            if (saved == null) throw new Bad("No such saved search");
            for (Map.Entry<String, JsonElement> e : saved.getAsJsonObject("criteria").entrySet()) c.put(e.getKey(), e.getValue().getAsString());
            saved.addProperty("last_run", today());
        } else {
            for (String k : SEARCH_KEYS) c.put(k, nz(r.param(k)).trim());
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject cv : objects("cvs")) if (matches(cv, c)) found.add(cv);
        found.sort(Comparator.comparing((JsonObject cv) -> str(cv, "lastUpdated")).reversed().thenComparingInt(cv -> num(cv, "cvID")));
        int page = Math.max(1, intOr(r.param("page"), 1));
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * PAGE; i < found.size() && i < page * PAGE; i++) {
            JsonObject cv = found.get(i);
            cv.addProperty("timesSearched", num(cv, "timesSearched") + 1);
            out.add(cvItem(cv));
        }
        JsonObject o = obj("CVs", out);
        o.addProperty("overall_count", found.size());
        return Reply.json(o);
    }

    boolean matches(JsonObject cv, Map<String, String> c) {
        JsonObject u = st.userById(num(cv, "userId"));
        if (u == null || !"js".equals(str(u, "userType")) || "0".equals(str(u, "publicProfileStatus"))) return false;
        String keyword = get(c, "keyword");
        if (!keyword.isEmpty()) {
            StringBuilder text = new StringBuilder(str(u, "firstName") + " " + str(u, "lastName") + " ");
            collectText(cv, text);
            if (!textMatches(text.toString(), keyword, get(c, "keyword_operator"))) return false;
        }
        String title = get(c, "jb_title");
        if (!title.isEmpty()) {
            StringBuilder text = new StringBuilder(str(cv, "title"));
            if (cv.has("experiences")) for (JsonElement e : cv.getAsJsonArray("experiences")) text.append(" | ").append(str(e.getAsJsonObject(), "position"));
            if (!textMatches(text.toString(), title, get(c, "jb_title_operator"))) return false;
        }
        if (!get(c, "residence").isEmpty() && !get(c, "residence").equalsIgnoreCase(str(u, "country"))) return false;
        if (!get(c, "nationality").isEmpty() && !get(c, "nationality").equalsIgnoreCase(str(u, "nationality"))) return false;
        if (!get(c, "gender").isEmpty() && !get(c, "gender").equalsIgnoreCase(str(u, "gender"))) return false;
        String needs = get(c, "special_needs");
        boolean hasNeeds = u.has("specialNeeds") && u.get("specialNeeds").getAsBoolean();
        if (needs.equals("1") && !hasNeeds || needs.equals("2") && hasNeeds) return false;
        if (!contains(str(u, "firstName"), get(c, "first_name")) || !contains(str(u, "middleName"), get(c, "middle_name"))
                || !contains(str(u, "lastName"), get(c, "last_name")) || !contains(str(u, "email"), get(c, "email_address"))) return false;
        String mobile = get(c, "mobile_phone");
        if (!mobile.isEmpty()) {
            String[] p = mobile.split("@", 2);
            String code = digits(p[0]), number = digits(p.length > 1 ? p[1] : p[0]).replaceFirst("^0+", "");
            boolean hit = false;
            for (String phone : new String[]{str(u, "phone1"), str(u, "phone2"), str(cv, "cell_phone")}) {
                String d = digits(phone);
                if (!d.isEmpty() && !number.isEmpty() && d.endsWith(number) && (p.length < 2 || d.startsWith(code))) hit = true;
            }
            if (!hit) return false;
        }
        String source = get(c, "cv_source");
        return source.isEmpty() || source.equals("0") || source.equals(cv.has("source") ? str(cv, "source") : "1");
    }

    /** operator 1 (or none): all words; 2: any word; 3: the exact phrase. Case-insensitive. */
    static boolean textMatches(String text, String query, String operator) {
        String t = text.toLowerCase(Locale.ROOT), q = query.toLowerCase(Locale.ROOT).trim();
        if (operator.equals("3")) return t.contains(q.replaceAll("\\s+", " "));
        boolean any = operator.equals("2");
        for (String w : q.split("\\s+")) {
            boolean hit = t.contains(w);
            if (any && hit) return true;
            if (!any && !hit) return false;
        }
        return !any;
    }

    static void collectText(JsonElement e, StringBuilder into) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> c : e.getAsJsonObject().entrySet()) if (!c.getKey().equals("cvHTML")) collectText(c.getValue(), into);
        } else if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray()) collectText(c, into);
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            into.append(e.getAsString()).append(" | ");
        }
    }

    Reply savedSearches(Req r) {
        JsonArray out = new JsonArray();
        for (JsonObject s : objects("savedSearches")) {
            if (num(s, "employerId") != me(r)) continue;
            JsonObject o = obj("agent_id", str(s, "agent_id"));
            for (String k : new String[]{"title", "frequency", "last_run"}) o.addProperty(k, str(s, k));
            out.add(o);
        }
        return Reply.json(obj("saved_searches", out));
    }

    // ---------------------------------------------------------------- folders

    Reply folders(Req r) {
        int me = me(r);
        JsonObject groups = new JsonObject();
        for (String g : new String[]{"default", "custom", "shared"}) groups.add(g, new JsonArray());
        for (JsonObject f : objects("folders")) {
            String group = num(f, "employerId") == me ? ("default".equals(str(f, "type")) ? "default" : "custom") : sharedWith(f, me) ? "shared" : null;
            if (group == null) continue;
            JsonObject o = obj("folder_id", String.valueOf(num(f, "folder_id")));
            o.addProperty("title", str(f, "title"));
            o.addProperty("count", String.valueOf(folderCvs(num(f, "folder_id")).size()));
            groups.getAsJsonArray(group).add(o);
        }
        JsonArray inner = new JsonArray();
        inner.add(groups);
        JsonArray outer = new JsonArray();
        outer.add(inner);
        return Reply.json(obj("folders", outer));
    }

    /** Pages count from 1, 10 CVs a page. */
    Reply folderView(Req r) {
        JsonObject f = folder(r, r.param("folder_id"), true);
        List<JsonObject> cvs = new ArrayList<>();
        for (int id : folderCvs(num(f, "folder_id"))) if (cv(id) != null) cvs.add(cv(id));
        int page = Math.max(1, intOr(r.param("page"), 1));
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * PAGE; i < cvs.size() && i < page * PAGE; i++) out.add(cvItem(cvs.get(i)));
        JsonObject o = obj("folder", out);
        o.addProperty("overall_count", cvs.size());
        return Reply.json(o);
    }

    /** Copies the CV into folder_id (own or shared with the employer) or into a new custom folder named folder_title. */
    Reply copy(Req r) {
        JsonObject cv = cvParam(r.param("cvid"));
        String fid = nz(r.param("folder_id")).trim(), title = nz(r.param("folder_title")).trim();
        JsonObject f;
        if (!fid.isEmpty()) {
            f = folder(r, fid, true);
        } else if (!title.isEmpty()) {
            if (title.length() > 100) throw new Bad("The folder title may have at most 100 characters");
            for (JsonObject old : objects("folders"))
                if (num(old, "employerId") == me(r) && str(old, "title").equalsIgnoreCase(title)) throw new Bad("You already have a folder named " + title);
            f = obj("folder_id", st.nextId("folder_id"));
            f.addProperty("employerId", me(r));
            f.addProperty("title", title);
            f.addProperty("type", "custom");
            f.add("sharedWith", new JsonArray());
            st.list("folders").add(f);
        } else {
            throw new Bad("Choose a folder or enter a new folder title");
        }
        int folderId = num(f, "folder_id"), cvId = num(cv, "cvID");
        if (folderCvs(folderId).contains(cvId)) throw new Bad("This CV is already in the folder " + str(f, "title"));
        JsonObject link = obj("folder_id", folderId);
        link.addProperty("cvID", cvId);
        link.addProperty("addedOn", today());
        st.list("folderCvs").add(link);
        history(r, cvId, "Copied the CV to the folder " + str(f, "title"));
        return Reply.json(obj("share_cv", one(obj("message", "The CV was copied to the folder <b>" + esc(str(f, "title")) + "</b>."))));
    }

    JsonObject folder(Req r, String id, boolean sharedToo) {
        JsonObject f = find("folders", "folder_id", intOr(id, -1));
        if (f == null || num(f, "employerId") != me(r) && !(sharedToo && sharedWith(f, me(r)))) throw new Bad("No such folder");
        return f;
    }

    List<Integer> folderCvs(int folderId) {
        List<Integer> ids = new ArrayList<>();
        for (JsonObject l : objects("folderCvs")) if (num(l, "folder_id") == folderId) ids.add(num(l, "cvID"));
        return ids;
    }

    // ---------------------------------------------------------------- CV actions

    /** {"viewCV":[{"cvID","cvHTML"}]}: icode must match; the HTML carries absolute links (GET, same shape) to this and the owner's other CVs. */
    Reply view(Req r) {
        String id = r.var("cvId") != null ? r.var("cvId") : r.param("cv_id");
        JsonObject cv = cvParam(id);
        if (!icode(cv).equals(nz(r.param("icode")).trim())) throw new Bad("Invalid icode");
        int me = me(r), cvId = num(cv, "cvID");
        JsonObject owner = st.userById(num(cv, "userId"));
        boolean applicant = false;
        for (JsonObject a : objects("applications")) {
            JsonObject j = find("jobs", "jobID", num(a, "jobID"));
            if (num(a, "cvID") == cvId && j != null && (num(j, "employerId") == me || sharedWith(j, me))) {
                applicant = true;
                a.addProperty("viewed", true);
            }
        }
        if (!applicant && (owner == null || "0".equals(str(owner, "publicProfileStatus")))) throw new Bad("This CV is private");
        cv.addProperty("timesViewed", num(cv, "timesViewed") + 1);
        history(r, cvId, "Viewed the CV");
        StringBuilder h = new StringBuilder(str(cv, "cvHTML"));
        h.append("<hr><p>CV ").append(cvId).append(": <a href=\"").append(viewUrl(cv)).append("\">permanent link</a></p>");
        List<JsonObject> others = new ArrayList<>();
        for (JsonObject o : objects("cvs")) if (num(o, "userId") == num(cv, "userId") && num(o, "cvID") != cvId) others.add(o);
        if (!others.isEmpty()) {
            h.append("<p>Other CVs of this candidate:</p><ul>");
            for (JsonObject o : others) h.append("<li><a href=\"").append(viewUrl(o)).append("\">").append(esc(str(o, "title"))).append("</a></li>");
            h.append("</ul>");
        }
        JsonObject o = obj("cvID", String.valueOf(cvId));
        o.addProperty("cvHTML", h.toString());
        return Reply.json(obj("viewCV", one(o)));
    }

    String viewUrl(JsonObject cv) {
        return server.baseUrl() + "emp/cv/view/" + num(cv, "cvID") + "/?icode=" + icode(cv);
    }

    Reply share(Req r) {
        JsonObject cv = cvParam(r.param("cvid"));
        String email = nz(r.param("email")).trim();
        if (!email.matches(EMAIL)) throw new Bad("Please enter a valid e-mail address");
        String icode = nz(r.param("icode")).trim();
        if (!icode.isEmpty() && !icode.equals(icode(cv))) throw new Bad("Invalid icode");
        JsonObject rec = obj("cvID", num(cv, "cvID"));
        rec.addProperty("employerId", me(r));
        rec.addProperty("email", email);
        rec.addProperty("dt", now());
        st.list("sharedCvs").add(rec);
        history(r, num(cv, "cvID"), "Shared the CV with " + email);
        JsonObject o = obj("status", "1");
        o.addProperty("message", "The CV of <b>" + esc(ownerName(cv)) + "</b> was sent to <b>" + esc(email) + "</b>.");
        return Reply.json(obj("share_cv", one(o)));
    }

    Reply addNote(Req r) {
        JsonObject cv = cvParam(r.var("cvid"));
        String note = nz(r.param("note")).trim();
        if (note.isEmpty()) throw new Bad("Please enter a note");
        if (note.length() > 2000) throw new Bad("A note may have at most 2000 characters");
        JsonObject n = obj("note_id", st.nextId("note_id"));
        n.addProperty("cvID", num(cv, "cvID"));
        n.addProperty("employerId", me(r));
        n.addProperty("actorId", me(r));
        n.addProperty("note", note);
        n.addProperty("dt", now());
        st.list("notes").add(n);
        JsonObject o = obj("status", "1");
        o.addProperty("note_id", String.valueOf(num(n, "note_id")));
        o.addProperty("message", "Note added");
        return Reply.json(o);
    }

    /** A top-level array [{"id","tag_name"}] of the employer's tags. */
    Reply tags(Req r) {
        JsonArray out = new JsonArray();
        for (JsonObject t : objects("tags")) {
            if (num(t, "employerId") != me(r)) continue;
            JsonObject o = obj("id", String.valueOf(num(t, "tag_id")));
            o.addProperty("tag_name", str(t, "tag_name"));
            out.add(o);
        }
        return Reply.json(out);
    }

    Reply addTag(Req r) {
        JsonObject cv = cvParam(r.var("cvid"));
        List<Integer> ids = idList(r.param("tag_id"), "tag_id");
        List<String> added = new ArrayList<>();
        for (int id : ids) {
            JsonObject t = find("tags", "tag_id", id);
            if (t == null || num(t, "employerId") != me(r)) throw new Bad("Unknown tag " + id);
        }
        for (int id : ids) {
            boolean has = false;
            for (JsonObject ct : objects("cvTags")) if (num(ct, "cvID") == num(cv, "cvID") && num(ct, "tag_id") == id && num(ct, "employerId") == me(r)) has = true;
            if (has) continue;
            JsonObject ct = obj("cvID", num(cv, "cvID"));
            ct.addProperty("employerId", me(r));
            ct.addProperty("actorId", me(r));
            ct.addProperty("tag_id", id);
            ct.addProperty("dt", now());
            st.list("cvTags").add(ct);
            added.add(str(find("tags", "tag_id", id), "tag_name"));
        }
        JsonObject o = obj("status", "1");
        o.addProperty("message", added.isEmpty() ? "The CV already has these tags" : "Tags added: " + String.join(", ", added));
        return Reply.json(o);
    }

    Reply letters(Req r) {
        JsonArray out = new JsonArray();
        for (JsonObject l : objects("letters")) {
            if (num(l, "employerId") != me(r)) continue;
            JsonObject o = obj("letter_id", String.valueOf(num(l, "letter_id")));
            o.addProperty("letter_title", str(l, "letter_title"));
            out.add(o);
        }
        return Reply.json(obj("letters_template", out));
    }

    Reply letter(Req r) {
        JsonObject l = find("letters", "letter_id", intOr(r.param("letter_id"), -1));
        if (l == null || num(l, "employerId") != me(r)) throw new Bad("No such letter");
        JsonObject o = obj("letter_sub", str(l, "letter_sub"));
        o.addProperty("letter_body", str(l, "letter_body"));
        return Reply.json(obj("letter", one(o)));
    }

    /** Sends a message to the CV's owner (it lands in the job seeker's inbox and can be answered). */
    Reply contact(Req r) {
        JsonObject cv = cvParam(r.param("cvid"));
        String subject = nz(r.param("subject")).trim(), body = nz(r.param("body")).trim();
        if (subject.isEmpty()) throw new Bad("Please enter a subject");
        if (body.isEmpty()) throw new Bad("Please enter a message");
        JsonObject owner = st.userById(num(cv, "userId"));
        JsonObject m = obj("messageId", st.nextId("messageId"));
        m.addProperty("userId", num(owner, "id"));
        m.addProperty("folder", "inbox");
        m.addProperty("messageSubject", subject);
        m.addProperty("sender", userName(r.user) + (str(r.user, "companyName").isEmpty() ? "" : " (" + str(r.user, "companyName") + ")"));
        m.addProperty("senderId", me(r));
        m.addProperty("recipient", userName(owner));
        m.addProperty("recipientId", num(owner, "id"));
        m.addProperty("messageDate", now());
        m.addProperty("messageBody", html(body));
        m.addProperty("read", false);
        m.addProperty("is_archived", false);
        m.addProperty("replyAllowed", true);
        m.addProperty("cvID", num(cv, "cvID"));
        st.list("messages").add(m);
        return Reply.json(obj("contact_cv", one(obj("message", "Your message was sent to <b>" + esc(userName(owner)) + "</b>."))));
    }

    /** A top-level array of the CV's activities for this employer, newest first: H history, M messages, T tags, Q answers, N notes. */
    Reply activities(Req r) {
        JsonObject cv = cvParam(r.param("cvid"));
        int me = me(r), cvId = num(cv, "cvID"), ownerId = num(cv, "userId");
        JsonObject owner = st.userById(ownerId);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject a : objects("applications")) {
            JsonObject j = find("jobs", "jobID", num(a, "jobID"));
            if (num(a, "cvID") != cvId || j == null || num(j, "employerId") != me && !sharedWith(j, me)) continue;
            JsonObject o = activity("H" + "a" + num(a, "jobID"), "H", str(a, "appliedOn"), owner);
            o.addProperty("txt", "Applied to JB" + num(j, "jobID") + " " + str(j, "jobTitle"));
            o.addProperty("ref", String.valueOf(num(j, "jobID")));
            out.add(o);
        }
        for (JsonObject h : objects("cvHistory")) {
            if (num(h, "cvID") != cvId || num(h, "employerId") != me) continue;
            JsonObject o = activity("H" + num(h, "history_id"), "H", str(h, "dt"), st.userById(num(h, "actorId")));
            o.addProperty("txt", str(h, "text"));
            out.add(o);
        }
        for (JsonObject n : objects("notes")) {
            if (num(n, "cvID") != cvId || num(n, "employerId") != me) continue;
            JsonObject o = activity("N" + num(n, "note_id"), "N", str(n, "dt"), st.userById(num(n, "actorId")));
            o.addProperty("txt", str(n, "note"));
            o.addProperty("bod", str(n, "note"));
            out.add(o);
        }
        int t = 0;
        for (JsonObject ct : objects("cvTags")) {
            if (num(ct, "cvID") != cvId || num(ct, "employerId") != me) continue;
            JsonObject tag = find("tags", "tag_id", num(ct, "tag_id"));
            String name = tag == null ? "" : str(tag, "tag_name");
            JsonObject o = activity("T" + (++t), "T", str(ct, "dt"), st.userById(num(ct, "actorId")));
            o.addProperty("txt", "Tagged " + name);
            o.addProperty("tg", name);
            o.addProperty("tids", String.valueOf(num(ct, "tag_id")));
            out.add(o);
        }
        for (JsonObject m : objects("messages")) {
            boolean toSeeker = str(m, "folder").equals("inbox") && num(m, "senderId") == me;
            boolean fromSeeker = str(m, "folder").equals("sent") && num(m, "recipientId") == me;
            if (num(m, "userId") != ownerId || !toSeeker && !fromSeeker) continue;
            JsonObject o = activity("M" + num(m, "messageId"), "M", str(m, "messageDate"), st.userById(num(m, "senderId")));
            o.addProperty("txt", str(m, "messageSubject"));
            o.addProperty("sbj", str(m, "messageSubject"));
            o.addProperty("bod", str(m, "messageBody"));
            o.addProperty("ht", str(m, "messageBody"));
            o.addProperty("mbid", String.valueOf(num(m, "messageId")));
            o.addProperty("seen", m.has("read") && m.get("read").getAsBoolean() ? "1" : "0");
            o.addProperty("tp", toSeeker ? "sent" : "received");
            out.add(o);
        }
        for (JsonObject qa : objects("questionnaireAnswers")) {
            JsonObject j = find("jobs", "jobID", num(qa, "jobID"));
            if (num(qa, "userId") != ownerId || j == null || num(j, "employerId") != me && !sharedWith(j, me)) continue;
            JsonObject q = find("questionnaires", "questionnaireId", num(j, "questionnaireId"));
            if (q == null || !qa.has("answers")) continue;
            for (JsonElement e : qa.getAsJsonArray("answers")) {
                JsonObject ans = e.getAsJsonObject(), question = null;
                for (JsonElement x : q.getAsJsonArray("questions")) if (num(x.getAsJsonObject(), "questionId") == num(ans, "questionId")) question = x.getAsJsonObject();
                if (question == null) continue;
                JsonObject o = activity("Q" + num(j, "jobID") + "-" + num(ans, "questionId"), "Q", str(qa, "submittedOn"), owner);
                o.addProperty("qid", String.valueOf(num(ans, "questionId")));
                o.addProperty("ttl", str(question, "questionText"));
                o.addProperty("txt", answerText(question, ans.get("answer")));
                o.addProperty("ref", String.valueOf(num(j, "jobID")));
                out.add(o);
            }
        }
        out.sort(Comparator.comparingLong((JsonObject o) -> Long.parseLong(str(o, "dt"))).reversed());
        JsonArray arr = new JsonArray();
        for (JsonObject o : out) arr.add(o);
        return Reply.json(arr);
    }

    JsonObject activity(String id, String type, String when, JsonObject actor) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "dt", "t", "aid", "anm", "aa", "ht", "txt", "el", "ref", "tg", "col", "at", "qid", "ttl", "bod", "sbj", "mbid", "seen", "tp", "tids", "fid"})
            o.addProperty(k, "");
        o.addProperty("id", id);
        o.addProperty("t", type);
        o.addProperty("dt", String.valueOf(unix(when)));
        if (actor != null) {
            o.addProperty("aid", String.valueOf(num(actor, "id")));
            o.addProperty("anm", userName(actor));
            o.addProperty("aa", avatar(actor));
        }
        return o;
    }

    static String answerText(JsonObject question, JsonElement answer) {
        if (answer == null || answer.isJsonNull()) return "";
        if (answer.isJsonPrimitive() && answer.getAsJsonPrimitive().isString() && num(question, "answerType") == 3) return answer.getAsString();
        List<String> texts = new ArrayList<>();
        JsonArray picked = answer.isJsonArray() ? answer.getAsJsonArray() : one(answer);
        for (JsonElement p : picked) {
            for (JsonElement ch : question.getAsJsonArray("answerChoices"))
                if (str(ch.getAsJsonObject(), "choiceId").equals(p.getAsString())) texts.add(str(ch.getAsJsonObject(), "choiceText"));
        }
        return String.join(", ", texts);
    }

    // ---------------------------------------------------------------- profile

    /** {"profile_data":{...}} with the keys employer/EditProfile reads from its "profile_data" extra. */
    Reply profile(Req r) {
        JsonObject u = r.user, p = new JsonObject();
        p.addProperty("11", str(u, "firstName"));
        p.addProperty("2", str(u, "lastName"));
        p.addProperty("9", str(u, "email"));
        p.addProperty("10", mobile(u));
        p.addProperty("13", countryOr(str(u, "nationality"), r.arabic()));
        p.addProperty("17", countryOr(str(u, "country"), r.arabic()));
        p.addProperty("14", birthText(str(u, "birthdate")));
        p.addProperty("16", str(u, "contactTitle"));
        JsonObject city = find("cities", "iso", str(u, "city"));
        p.addProperty("8", city != null ? str(city, "name") : str(u, "cityText"));
        p.addProperty("City", str(u, "cityText"));
        return Reply.json(obj("profile_data", p));
    }

    Reply updateProfile(Req r) {
        List<String> errors = new ArrayList<>();
        String fname = nz(r.param("fname")).trim(), lname = nz(r.param("lname")).trim(), title = nz(r.param("contact_title")).trim();
        String email = nz(r.param("email")).trim(), area = nz(r.param("mob_phone_area_code")).trim(), mob = nz(r.param("mob_phone")).trim();
        if (fname.isEmpty()) errors.add("Enter the first name");
        if (lname.isEmpty()) errors.add("Enter the last name");
        String nationality = nz(r.param("nationality")).trim();
        if (country(nationality) == null) errors.add("Select Nationality");
        LocalDate birth = null;
        try {
            String[] b = nz(r.param("birthdate")).trim().split("-");
            birth = LocalDate.of(Integer.parseInt(b[0]), month(b[1]), Integer.parseInt(b[2]));
            if (Period.between(birth, LocalDate.now()).getYears() < 16) errors.add("The birth date must be at least 16 years ago");
        } catch (RuntimeException e) {
            errors.add("Select the birth date");
        }
        String gender = nz(r.param("gender")).trim();
        if (!gender.equals("m") && !gender.equals("f")) errors.add("Select Gender");
        if (title.isEmpty()) errors.add("EnterTitle");
        String place = nz(r.param("ha_country_code")).trim(), countryIso = null, cityIso = "";
        JsonObject city = find("cities", "iso", place);
        if (city != null) {
            countryIso = str(city, "country");
            cityIso = place;
        } else if (place.matches("[A-Za-z]{2},0,0") && country(place.substring(0, 2)) != null) {
            countryIso = place.substring(0, 2).toUpperCase(Locale.ROOT);
        } else {
            errors.add("Select Residence Country");
        }
        if (!email.matches(EMAIL)) errors.add("Enter a valid Email");
        if (!area.matches("\\+?\\d{1,6}")) errors.add("Enter Area code");
        if (!mob.matches("\\d{4,15}")) errors.add("Enter Mobile number");
        if (!errors.isEmpty()) throw new Bad(String.join("\n", errors));
        JsonObject u = r.user;
        u.addProperty("firstName", fname);
        u.addProperty("lastName", lname);
        u.addProperty("nationality", nationality.toUpperCase(Locale.ROOT));
        u.addProperty("birthdate", birth.toString());
        u.addProperty("gender", gender);
        u.addProperty("contactTitle", title);
        u.addProperty("country", countryIso);
        u.addProperty("city", cityIso);
        u.addProperty("cityText", cityIso.isEmpty() ? nz(r.param("ha_city_text")).trim() : "");
        u.addProperty("email", email);
        u.addProperty("phone1", area + "-" + mob);
        JsonObject o = obj("status", "1");
        o.addProperty("message", "Your profile was updated");
        return Reply.json(o);
    }

    /** "area-number", as EditProfile splits it on "-". */
    static String mobile(JsonObject u) {
        String p = str(u, "phone1").trim();
        if (p.contains("-")) return p;
        String d = digits(p);
        if (p.startsWith("+") && d.length() > 3) return "+" + d.substring(0, 3) + "-" + d.substring(3);
        return d.length() > 3 ? d.substring(0, 3) + "-" + d.substring(3) : d;
    }

    /** "1985-04-10" -> "10 April 1985" (day, English month name, year), as EditProfile splits it. */
    static String birthText(String iso) {
        try {
            LocalDate d = LocalDate.parse(iso);
            return d.getDayOfMonth() + " " + d.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " " + d.getYear();
        } catch (RuntimeException e) {
            return "";
        }
    }

    // ---------------------------------------------------------------- helpers: jobs, stages, applications

    JsonObject job(Req r, String id) {
        JsonObject j = find("jobs", "jobID", intOr(id, -1));
        if (j == null || num(j, "employerId") != me(r) && !sharedWith(j, me(r))) throw new Bad("No such job among your jobs");
        return j;
    }

    JsonObject ownJob(Req r, String id) {
        JsonObject j = find("jobs", "jobID", intOr(id, -1));
        if (j == null || num(j, "employerId") != me(r)) throw new Bad("No such job among your jobs");
        return j;
    }

    static boolean sharedWith(JsonObject o, int me) {
        return o.has("sharedWith") && o.get("sharedWith").isJsonArray() && o.getAsJsonArray("sharedWith").contains(new JsonPrimitive(me));
    }

    static String jobStatus(JsonObject j) {
        String s = str(j, "status");
        return s.equals("active") && !str(j, "expiration").isEmpty() && str(j, "expiration").compareTo(today()) < 0 ? "expired" : s;
    }

    JsonObject stagesObject() {
        if (!st.data.has("stages") || !st.data.get("stages").isJsonObject()) st.data.add("stages", new JsonObject());
        return st.data.getAsJsonObject("stages");
    }

    /** The job's own stages, else the default stages (stage_id = position; "CV Inbox" is 0). */
    List<JsonObject> stagesOf(int jobId) {
        JsonElement e = stagesObject().get(String.valueOf(jobId));
        JsonArray a = e != null && e.isJsonArray() ? e.getAsJsonArray() : st.data.getAsJsonArray("defaultStages");
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement s : a) out.add(s.getAsJsonObject());
        return out;
    }

    JsonObject stage(int jobId, String id) {
        for (JsonObject s : stagesOf(jobId)) if (String.valueOf(num(s, "stage_id")).equals(nz(id).trim())) return s;
        throw new Bad("No such stage in JB" + jobId);
    }

    int inboxStage(int jobId) {
        for (JsonObject s : stagesOf(jobId)) if (str(s, "stage_title").trim().equalsIgnoreCase("cv inbox")) return num(s, "stage_id");
        return 0;
    }

    List<JsonObject> applicationsOf(int jobId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject a : objects("applications")) if (num(a, "jobID") == jobId) out.add(a);
        return out;
    }

    JsonObject application(int jobId, int cvId) {
        for (JsonObject a : applicationsOf(jobId)) if (num(a, "cvID") == cvId) return a;
        return null;
    }

    void history(Req r, int cvId, String text) {
        JsonObject h = obj("history_id", st.nextId("history_id"));
        h.addProperty("cvID", cvId);
        h.addProperty("employerId", me(r));
        h.addProperty("actorId", me(r));
        h.addProperty("text", text);
        h.addProperty("dt", now());
        st.list("cvHistory").add(h);
    }

    // ---------------------------------------------------------------- helpers: CVs and users

    JsonObject cv(int id) {
        return find("cvs", "cvID", id);
    }

    JsonObject cvParam(String id) {
        JsonObject cv = cv(intOr(id, -1));
        if (cv == null) throw new Bad("No such CV");
        return cv;
    }

    /** CvItem row: cv_id, icode, name, cv_title, gender, age, photo (absolute image URL). */
    JsonObject cvItem(JsonObject cv) {
        JsonObject u = st.userById(num(cv, "userId"));
        JsonObject o = obj("cv_id", String.valueOf(num(cv, "cvID")));
        o.addProperty("icode", icode(cv));
        o.addProperty("name", userName(u));
        o.addProperty("cv_title", str(cv, "title"));
        o.addProperty("gender", "m".equals(str(u, "gender")) ? "Male" : "f".equals(str(u, "gender")) ? "Female" : "");
        String age = "";
        try {
            age = String.valueOf(Period.between(LocalDate.parse(str(u, "birthdate")), LocalDate.now()).getYears());
        } catch (RuntimeException ignored) {
            // no birth date
        }
        o.addProperty("age", age);
        o.addProperty("photo", avatar(u));
        return o;
    }

    /** The code that lets an employer open a CV (never "0"). */
    static String icode(JsonObject cv) {
        return String.valueOf(100000 + Math.floorMod(num(cv, "cvID") * 7919 + 4241, 900000));
    }

    String avatar(JsonObject u) {
        if (u == null) return "";
        String pic = str(u, "picture");
        return server.imageUrl(pic.isEmpty() ? "avatar_u" + num(u, "id") + ".png" : pic);
    }

    String ownerName(JsonObject cv) {
        return userName(st.userById(num(cv, "userId")));
    }

    static String userName(JsonObject u) {
        return u == null ? "" : (str(u, "firstName") + " " + str(u, "lastName")).trim();
    }

    // ---------------------------------------------------------------- helpers: reference data

    /** Country name for a known ISO code, else null. */
    String country(String iso) {
        JsonObject c = find("countries", "iso", nz(iso).trim().toUpperCase(Locale.ROOT));
        return c == null ? null : str(c, "name");
    }

    /** The country's name as /list/countries/ shows it (Arabic for the Arabic UI), else "". */
    String countryOr(String iso, boolean arabic) {
        JsonObject c = find("countries", "iso", nz(iso).trim().toUpperCase(Locale.ROOT));
        return c == null ? "" : arabic && c.has("nameAr") ? str(c, "nameAr") : str(c, "name");
    }

    String knownCountry(String iso) {
        return country(iso) == null ? null : nz(iso).trim().toUpperCase(Locale.ROOT);
    }

    /** The name of entry `id` of a dynamic list, else null. */
    String option(String list, String id) {
        JsonElement l = st.data.getAsJsonObject("dynamicList").get(list);
        if (l == null || !l.isJsonArray()) return null;
        for (JsonElement e : l.getAsJsonArray()) if (str(e.getAsJsonObject(), "id").equals(nz(id).trim())) return str(e.getAsJsonObject(), "name");
        return null;
    }

    String optionalOption(String list, String id, String label, List<String> errors) {
        String v = nz(id).trim();
        if (v.isEmpty() || v.equals("0")) return null;
        String name = option(list, v);
        if (name == null) errors.add("Unknown " + label + " " + v);
        return name;
    }

    static int month(String m) {
        String s = m.trim();
        if (s.matches("\\d{1,2}")) return Integer.parseInt(s);
        for (java.time.Month x : java.time.Month.values()) {
            String full = x.getDisplayName(TextStyle.FULL, Locale.ENGLISH);
            if (full.equalsIgnoreCase(s) || full.substring(0, 3).equalsIgnoreCase(s)) return x.getValue();
        }
        throw new IllegalArgumentException("month " + m);
    }

    // ---------------------------------------------------------------- helpers: JSON and text

    List<JsonObject> objects(String key) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : st.list(key)) out.add(e.getAsJsonObject());
        return out;
    }

    JsonObject find(String key, String field, int id) {
        for (JsonElement e : st.list(key)) if (num(e.getAsJsonObject(), field) == id) return e.getAsJsonObject();
        return null;
    }

    JsonObject find(String key, String field, String value) {
        for (JsonElement e : st.list(key)) if (str(e.getAsJsonObject(), field).equals(value)) return e.getAsJsonObject();
        return null;
    }

    static int me(Req r) {
        return r.user.get("id").getAsInt();
    }

    static String str(JsonObject o, String k) {
        if (o == null || !o.has(k) || o.get(k).isJsonNull()) return "";
        JsonElement e = o.get(k);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int num(JsonObject o, String k) {
        return intOr(str(o, k), -1);
    }

    static int intOr(String s, int fallback) {
        try {
            return Integer.parseInt(nz(s).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    List<Integer> idList(String list, String name) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (String p : nz(list).split(",")) {
            if (p.trim().isEmpty()) continue;
            int id = intOr(p, -1);
            if (id < 0) throw new Bad(name + " must list numbers separated by commas");
            ids.add(id);
        }
        if (ids.isEmpty()) throw new Bad(name + " is required");
        return new ArrayList<>(ids);
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    static String blankTo(String s, String fallback) {
        return nz(s).trim().isEmpty() ? fallback : s;
    }

    static String get(Map<String, String> m, String k) {
        return nz(m.get(k)).trim();
    }

    static boolean contains(String have, String want) {
        return want.isEmpty() || have.toLowerCase(Locale.ROOT).contains(want.toLowerCase(Locale.ROOT));
    }

    static String digits(String s) {
        return nz(s).replaceAll("\\D", "");
    }

    static String join(String a, String b) {
        List<String> parts = new ArrayList<>();
        for (String s : Arrays.asList(a, b)) if (s != null && !s.isEmpty()) parts.add(s);
        return String.join(", ", parts);
    }

    static JsonObject obj(String k, String v) {
        JsonObject o = new JsonObject();
        o.addProperty(k, v);
        return o;
    }

    static JsonObject obj(String k, int v) {
        JsonObject o = new JsonObject();
        o.addProperty(k, v);
        return o;
    }

    static JsonObject obj(String k, JsonElement v) {
        JsonObject o = new JsonObject();
        o.add(k, v);
        return o;
    }

    static JsonArray one(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    static JsonObject nameValue(String name, String value) {
        JsonObject o = obj("name", name);
        o.addProperty("value", value);
        return o;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("} {", "}&#32;{");
    }

    /** Plain text as one HTML paragraph (single line). */
    static String html(String text) {
        return "<p>" + esc(text).replaceAll("\r?\n", "<br>") + "</p>";
    }

    static String today() {
        return LocalDate.now().toString();
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }

    /** "yyyy-MM-dd HH:mm" or "yyyy-MM-dd" (local time) -> unix seconds. */
    static long unix(String when) {
        String w = nz(when).trim();
        try {
            LocalDateTime t = w.length() <= 10 ? LocalDate.parse(w).atStartOfDay() : LocalDateTime.parse(w.replace(' ', 'T'));
            return t.atZone(ZoneId.systemDefault()).toEpochSecond();
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
