package se.belbezo.math.common;

/**
 * Polled by long computations. After abort() is called, isAborted() is expected to return true.
 */
public interface IAbortable {

    public enum EReason {
        USER_INITIATED, TIME_OUT
    }

    /**
     * If true, the computation should be aborted.
     *
     * @return
     */
    boolean isAborted();

    /**
     * Abort the computation.
     */
    void abort();
}
