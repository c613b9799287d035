/*
 * Immutable value object for a log message's type and text, with the optional iteration, batch and
 * solver messages it belongs to, all exposed through the ISimulationLogMessage getters.
 */
package se.belbezo.math.common;

import java.util.List;

import se.belbezo.math.ode.solvers.message.ISolverMessage;

public class DefaultSimulationLogMessage implements ISimulationLogMessage {
    private final List<ISolverMessage> solverMessages;
    private final int iteration;
    private final String batch;
    private final EMessageType messageType;
    private final String message;

    /**
     * For a message not tied to a run, this sets iteration to -1 and leaves batch and solver
     * messages null, so toString prints "Iteration -1 batch null".
     */
    public DefaultSimulationLogMessage(EMessageType messageType, String message) {
        this(messageType, message, -1, null, null);
    }

    public DefaultSimulationLogMessage(EMessageType messageType, String message, int iteration, String batch, List<ISolverMessage> solverMessages) {
        this.messageType = messageType;
        this.message = message;
        this.iteration = iteration;
        this.batch = batch;
        // The list is kept as passed rather than copied, so later changes by the caller show
        // through getSolverMessages.
        this.solverMessages = solverMessages;
    }

    @Override
    public List<ISolverMessage> getSolverMessages() {
        return solverMessages;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public int getIteration() {
        return iteration;
    }

    @Override
    public String getBatch() {
        return batch;
    }

    @Override
    public EMessageType getMessageType() {
        return messageType;
    }

    @Override
    public String toString() {
        // Produces, for example, "Iteration 3 batch b1 type <type>:text", with no space after the
        // colon.
        return "Iteration " + iteration + " batch " + batch + " type " + messageType + ":" + message;
    }
}
