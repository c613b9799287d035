package se.belbezo.math.ode;

/**
 * The IEvent interface represents a set of events, i.e. values to be monitored for 
 * changing sign during the course of solving.<br/>
 * 
 * When a solver detects an event, the eventOccured function will be called.
 */
public interface IEvent {
	
	/**
	 * Evaluates the event functions for a combination of time and states. Where a value
	 * crosses 0 there is an event.
	 * @param t, the time for evaluation
	 * @param y, the current states
	 * @return An array of one or more values, were there is a zero crossing there is an event.
	 */
	double[] value(double t, double[] y);
	/**
	 * The isTerminal should return a boolean for each event, telling if its zero crossing is considered
	 * to be terminal or non-terminal.
	 */
	boolean[] isTerminal();
	/**
	 * The direction determines if the zero crossing of each event should be monitored 
	 * 'upwards' or 'downwards'. The function should return an integer pr event, were:
	 * 0 -> Monitor both positive and negative crossings 
	 * -1-> Monitor only negative crossings (downwards crossings)
	 * 1 -> Monitor only positive crossings (upwards crossings).
	 */
	int [] direction();
	/**
	 * Called when one or more events have occurred.
	 * 
	 * @param is - A boolean[] array were each event having a zero crossing is true.
	 */
	void eventOccured(boolean[] is);
	/**
	 * Returns new values of the states after events have occurred.
	 */
	double[] performEvents();
}
