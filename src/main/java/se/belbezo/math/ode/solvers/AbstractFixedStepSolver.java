package se.belbezo.math.ode.solvers;

import java.io.PrintWriter;
import java.io.StringWriter;

import se.belbezo.math.ode.IFixedStepSolver;
import se.belbezo.math.ode.ISolver;
import se.belbezo.math.ode.ODE;
import se.belbezo.math.ode.ODEWriter;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.ode.solvers.message.StatisticsFixedSolverMessage;

/**
 * Abstract ODE solver for fixed step solvers which have a common way of stepping through.
 * 
 */
public abstract class AbstractFixedStepSolver extends AbstractSolver implements
		IFixedStepSolver {

	private static final long serialVersionUID = 1L;

	// TODO review the meaning of these
	protected int nsteps;
	protected int nfevals;

	// inout vectors/matrices
	protected double[] tspan;
	protected double t;
	protected double[] y0;
	protected double h;
	protected ODE ode;
	protected ODEWriter writer;
	protected boolean stopFlag = false;
	protected boolean stats = false;
	protected ISolver.OutputOption outputOption = ISolver.OutputOption.RefinedOutput;

	/**
	 * Main solve method
	 */
	public void solve() throws SolverException {
		// Initialize statistics
		nsteps = 0;
		nfevals = 0;

		// first step, t = t0
		t = tspan[0];

		int ntspan = tspan.length;

		double tf = tspan[ntspan - 1];

		// Works on a copy so stepping never alters y0, and repeated solve calls start from the
		// same state.
		double[] y = y0.clone();

		// assign output
		writer.write(t, y);
		ode.outputFcn(t, y);
		ode.acceptedFcn(t, y);

		// next step
		int next = 1;

		// distinguish the output options
		switch (outputOption) {
		case RefinedOutput:
		case AdditionalOutput: {
			// Steps the grid t0, t0+h, ... below tf; h must be positive or the loop ends only
			// through stopFlag. The grid is built by repeated addition, so it can drift slightly
			// from t0 + k*h. The inner tspan test cannot index past the end: iter < tf and tf is
			// the last entry, so that entry never passes the test.
			for (double iter = t; iter < tf && !stopFlag; iter += h) {

				// output at tspan[next] <= iter
				while (tspan[next] <= iter && !stopFlag) {
					eval(tspan[next], y, tspan[next] - t);
					next++;
					writer.write(t, y);
					ode.outputFcn(t, y);
					ode.acceptedFcn(t, y);
				}

				// preceding result
				if (t < iter && !stopFlag) {
					// Only reached when t is behind iter, so a grid point already reached through
					// a tspan point is not evaluated twice.
					eval(iter, y, iter - t);
					ode.outputFcn(t, y);
					writer.write(t, y);
					ode.acceptedFcn(t, y);
				}
			}

			// remaining output points
			while (next <= ntspan - 1 && !stopFlag) {
				eval(tspan[next], y, tspan[next] - t);
				next++;
				writer.write(t, y);
				ode.outputFcn(t, y);
				ode.acceptedFcn(t, y);
			}

			// Closes the interval when neither the grid nor tspan ended exactly on tf. A
			// one-element tspan gets here with t == tf and outputs only the initial point.
			if (t != tf && !stopFlag) {
				eval(tf, y, tf - t);
				writer.write(t, y);
				ode.outputFcn(t, y);
				ode.acceptedFcn(t, y);
			}
			break;
		}
		// Same stepping as above; grid points still go to the callbacks, but only tspan points and
		// tf are written.
		case SpecifiedOutput: {
			for (double iter = t; iter < tf && !stopFlag; iter += h) {

				// output at tspan[next] <= iter
				while (tspan[next] <= iter && !stopFlag) {
					eval(tspan[next], y, tspan[next] - t);
					next++;
					writer.write(t, y);
					ode.outputFcn(t, y);
					ode.acceptedFcn(t, y);
				}

				// preceding result, not written
				if (t < iter && !stopFlag) {
					eval(iter, y, iter - t);
					ode.outputFcn(t, y);
					ode.acceptedFcn(t, y);
				}
			}

			// remaining output points
			while (next <= ntspan - 1 && !stopFlag) {
				eval(tspan[next], y, tspan[next] - t);
				next++;
				writer.write(t, y);
				ode.outputFcn(t, y);
				ode.acceptedFcn(t, y);
			}

			if (t != tf && !stopFlag) {
				eval(tf, y, tf - t);
				writer.write(t, y);
				ode.outputFcn(t, y);
				ode.acceptedFcn(t, y);
			}
			break;
		}
		}
		// print statistics if needed
		if (stats)
			log(new StatisticsFixedSolverMessage(nsteps, nfevals));
	}

	/**
	 * Get solver time
	 */
	public double getTime() {
		return t;
	}

	/**
	 * Sets solver y0
	 */
	public void setY0(double[] y0) {
		this.y0 = y0.clone();
	}

	/**
	 * Set stop flag
	 */
	public void setStopFlag(Boolean stopFlag) {
		this.stopFlag = stopFlag;

	}

	/**
	 * Sets solver tspan
	 */
	public void setTspan(double[] tspan) {
		this.tspan = tspan.clone();
	}

	public double getH() {
		return h;
	}

	public void setH(double h) {
		this.h = h;
	}

	public boolean stats() {
		return stats;
	}

	public void stats(boolean stats) {
		this.stats = stats;
	}

	/**
	 * Returns solver statistics
	 */
	public String getStatistics() {
		StringWriter w = new StringWriter();
		PrintWriter out = new PrintWriter(w);
		out.printf("%d successful steps\n", nsteps);
		out.printf("%d function evaluations\n", nfevals);
		return w.toString();
	}

	/**
	 * Set output option
	 * 
	 * @param outputOption
	 *            , RefinedOutput, SpecifiedOutput, AdditionalOutput
	 */
	public void setOutputOption(ISolver.OutputOption outputOption) {
		this.outputOption = outputOption;
	}
}
