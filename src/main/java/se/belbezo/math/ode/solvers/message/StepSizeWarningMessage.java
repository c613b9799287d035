/*
 * Reports that the solver hit its minimum step size repeatedly and carried on with that step and a
 * looser effective relative tolerance. toString gives a long text with every stored value,
 * getDetails a shorter one naming only the specified tolerance, and properties list time, minimum
 * step, consecutive count and effective tolerance. Each warning stays separate because it never
 * merges.
 */
package se.belbezo.math.ode.solvers.message;

public class StepSizeWarningMessage implements ISolverMessage
{

	public StepSizeWarningMessage(double hmin, int consecutiveMinStep, double t, double err, double rtol)
	{
		this.hmin = hmin;
		this.consecutiveMinStep = consecutiveMinStep;
		time = t;
		this.err = err;
		this.rtol = rtol;
	}

	public String[] getPropertyNames()
	{
		return propertyNames;
	}

	public Object[] getProperties()
	{
		// Four values matching the four labels in propertyNames; the specified tolerance rtol is
		// not among them and appears only in text.
		Object retVal[] = { new Double(time), new Double(hmin), new Integer(consecutiveMinStep), new Double(err) };
		return retVal;
	}
  
	public String toString()
	{
		
		// Doubles are concatenated with Java's default formatting, e.g. 1.0E-10, and the embedded
		// newlines split the text at fixed points.
		return "Warning: Unable to reduce the step size without violating minimum step size of " + hmin + "\n"
				+ "for " + consecutiveMinStep + " consecutive times at time " + time + ".  Continuing simulation with the step size \n"
						+ "restricted to " + hmin + " and using an effective relative error tolerance of \n" + err + ", which is greater than the specified relative error tolerance of " 
						+ rtol + ". This \nusually may be caused by the high stiffness of the system. Please check the model or increase the\n"
						+ "Max consecutive min step size violation parameter in the solver configuration panel.";

	}

	private double hmin;

	private int consecutiveMinStep;
	private double time;
	private double err;
	private double rtol;
	private static String propertyNames[] = { "Time", "Minimum step size", "Number of consecutive steps taken",
			"Effective relative error tolerance" };

	public String getTitle()
	{
		return "Warning";
	}

	public String getDetails()
	{

		return "Unable to reduce the step size without violating minimum step size. Continuing simulation with a new step size restricted to the new minimum step size and with a new effective relative error tolerance, which is greater than the specified relative error tolerance of " + rtol + ". This problem is usually caused by the high stiffness of the system. Please check the model or increase the Max consecutive min step size violation parameter in the solver configuration panel.";
	}

	public boolean canMergeWith(ISolverMessage message)
	{
		return false;
	}

	public void mergeWith(ISolverMessage message)
	{
	}
}
