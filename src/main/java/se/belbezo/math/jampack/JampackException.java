package se.belbezo.math.jampack;

/** Thrown by the complex matrix routines for a matrix of the wrong shape or a singular system.
 */
public class JampackException extends Exception {
    private static final long serialVersionUID = 1L;

    public JampackException(String message) {
        super(message);
    }
}
