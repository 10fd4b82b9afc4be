/*
 * Static holders for a registration id and the CV edit path template.
 */
package ae.calvaza.gov.tdrajs.callback;

public class CvUrls {
    public static String registrationId;

    public static String cvEditUrlFormat = "/cv/edit_cv/?cv_obj=%s&cvid=%s";
}
