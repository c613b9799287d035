package se.belbezo.math.common;

import java.util.List;

import se.belbezo.math.ode.solvers.message.ISolverMessage;

/**
 * Used for log entries from the simulation kernel - does not contain timestamps
 * - these are applied by the log handler.
 *
 */
public interface ISimulationLogMessage {

    public static enum EMessageType {

        /**
         * toString returns the display label, not the constant name. valueOf needs "ERROR", not
         * "Error".
         */
        ERROR("Error"), WARNING("Warning"), INFORMATION("Information"), CONSOLE("Console");
        private final String name;

        private EMessageType(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    String getMessage();

    List<ISolverMessage> getSolverMessages();

    int getIteration();

    String getBatch();

    EMessageType getMessageType();
}
