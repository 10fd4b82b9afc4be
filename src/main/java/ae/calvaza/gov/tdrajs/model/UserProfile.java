/*
 * A plain holder with public fields and no methods. The session writes it out by Java
 * serialization, and a freshly read copy has a null picture.
 */
package ae.calvaza.gov.tdrajs.model;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * The job seeker's contact details (CvSession.profile), saved in file "8". The picture is not
 * saved with them. Text fields start as "", since PhotoUploadTask sends each one as a form part.
 */
public class UserProfile implements Serializable {

    private static final long serialVersionUID = 1L;

    // Bitmap is not Serializable; transient keeps the file write from failing.
    public transient Bitmap picture;
    public String firstName = "";
    public String lastName = "";
    public String email = "";
    public String phone1 = "";
    public String phone2 = "";
    public String addressLine1 = "";
    public String addressLine2 = "";
}
