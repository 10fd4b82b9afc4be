/*
 * Back-key hook that clears the session's CV builder. It keeps no state and can be called at any
 * time.
 */
package ae.calvaza.gov.tdrajs.screens;

import ae.calvaza.gov.tdrajs.model.CvSession;

/**
 * Runs when the user leaves My CVs with the back key. A CV left half-made in the create-CV
 * wizard (started from My CVs) is dropped, so the next wizard starts empty.
 */
public class BackPressHandler {

    public static void handle() {
        CvSession.getInstance().clearCvBuilder();
    }
}
