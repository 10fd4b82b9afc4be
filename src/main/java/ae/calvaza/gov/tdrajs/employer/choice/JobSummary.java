package ae.calvaza.gov.tdrajs.employer.choice;

/**
 * One of the employer's jobs as listed by /emp/job/myjobs/.
 */
public class JobSummary {

    private String id;
    private String title;
    private String applicantsCount;
    private String status;
    private String expiration;
    private String viewCount;

    public JobSummary(String id, String title, String applicantsCount, String status, String expiration, String viewCount) {
        this.id = id;
        this.title = title;
        this.applicantsCount = applicantsCount;
        this.status = status;
        this.expiration = expiration;
        this.viewCount = viewCount;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getApplicantsCount() {
        return applicantsCount;
    }

    public String getStatus() {
        return status;
    }

    public String getExpiration() {
        return expiration;
    }

    public String getViewCount() {
        return viewCount;
    }
}
