package ae.calvaza.gov.tdrajs.employer;

/**
 * One entry of a CV's activity history (/emp/cv/activities/). The constructor takes the reply's
 * fields in their order; only the ones the activity rows show are kept. Type is "H" history, "M"
 * message, "T" tags, "Q" evaluation question or "N" note.
 */
public class ActivityItem {

    private String date;
    private String type;
    private String activityName;
    private String avatar;
    private String text;
    private String tags;
    private String title;
    private String body;
    private String subject;

    public ActivityItem(String itemId, String date, String type, String activityId, String activityName, String avatar,
                        String htmlText, String text, String elementId, String reference, String tags, String color,
                        String attachment, String questionId, String title, String body, String subject,
                        String messageBoxId, String seen, String typeCode, String tagIds, String formId) {
        this.date = date;
        this.type = type;
        this.activityName = activityName;
        this.avatar = avatar;
        this.text = text;
        this.tags = tags;
        this.title = title;
        this.body = body;
        this.subject = subject;
    }

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public String getActivityName() {
        return activityName;
    }

    /**
     * Unix time in seconds, as a string.
     */
    public String getDate() {
        return date;
    }

    public String getAvatar() {
        return avatar;
    }

    /**
     * The tag names of a "T" entry.
     */
    public String getTagText() {
        return tags;
    }

    /**
     * The question title of a "Q" entry.
     */
    public String getQuestionText() {
        return title;
    }

    /**
     * An "M" entry's subject and body (HTML shown as text) on separate lines, leaving out an empty part. With neither,
     * the entry's text.
     */
    public String getMessage() {
        StringBuilder message = new StringBuilder();
        if (subject != null && subject.length() > 0) {
            message.append(subject);
        }
        if (body != null && body.length() > 0) {
            if (message.length() > 0) {
                message.append("\n");
            }
            message.append(android.text.Html.fromHtml(body).toString().trim());
        }
        return message.length() > 0 ? message.toString() : text;
    }
}
