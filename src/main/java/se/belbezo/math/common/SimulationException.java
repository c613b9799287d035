/*
 * Checked exception for simulation failures that carries a message, an optional cause and an
 * optional error code. Constructors that take no code leave it null, and the code can only be set
 * through construction.
 */
package se.belbezo.math.common;

/**
 * Represents an exception due to simulation errors.
 *
 */
public class SimulationException extends Exception {

    /**
     * ABORTED is the sole code.
     */
    public static enum ErrorCode {
        ABORTED
    };
    private ErrorCode errorCode;

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public SimulationException() {
        super();
    }

    public SimulationException(String msg) {
        this(null, msg);
    }

    public SimulationException(ErrorCode code, String msg) {
        this(code, msg, null);
    }

    public SimulationException(String msg, Throwable cause) {
        this(null, msg, cause);
    }

    public SimulationException(ErrorCode code, String msg, Throwable cause) {
        super(msg, cause);
        errorCode = code;
    }
}
