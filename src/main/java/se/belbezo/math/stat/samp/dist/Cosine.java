/*
 * Models the raised-cosine continuous distribution with location t and scale s, whose density is
 * nonzero only on [t - s, t + s]. Parameters are read by index through the superclass getter on
 * each call, so pdf, cdf, inv and the moments always use the current values. inv inverts the
 * closed-form cdf with Newton steps. mle and mom pass a start point and lower bounds to the shared
 * fitting routines. The nested metadata class declares the parameters in the same order as the
 * index constants.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.fit.MLE;
import se.belbezo.math.fit.MoM;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;

public class Cosine extends AbstractContinuousDistribution {
	
	/**
	 * Indices into the superclass parameter array; they must match the constructor argument order
	 * and the metadata parameter order.
	 */
	private static final int PARAM_T = 0;
	private static final int PARAM_S = 1;
	private static final double DEFAULT_T = 0;
	private static final double DEFAULT_S = Math.PI;
	
	private static final FunctionDistributionMetadata metadata = new CosineMetadata();
	
	public Cosine(double t, double s) {
		super(new Double[] {t, s});
	}

	public Cosine() {

	}
	
	public Cosine(double[] par) {
		this(par[0], par[1]);
	}
	
	public FunctionDistributionMetadata getMetadata() {
		return metadata;
	}	

	@Override
	public double[] pdf(double[] x) {
		double[] y = new double[x.length];
		double t = this.getDouble(PARAM_T);
		double s = this.getDouble(PARAM_S);
		
		for(int i = 0; i < y.length; i++) {
			if(x[i] >= t - s && x[i] <= t + s) {
				// At t = 0, s = PI and x = 0 the cosine term is 1, giving (1 + 1) / (2 * PI) = 1 /
				// PI; at either end the cosine is -1 and the density falls to 0.
				y[i] = (1 + Math.cos(Math.PI * (x[i] - t) / s)) / (2 * s);
			} else {
				y[i] = 0;
			}
		}
		return y;
	}

	@Override
	public double []  cdf(double[] x) {
		double t = this.getDouble(PARAM_T);
		double s = this.getDouble(PARAM_S);
		double[] p = new double[x.length];
		for(int i = 0; i < p.length; i++) {

			// The bounds are strict, so the support endpoints go to the 0 and 1 branches; the
			// formula gives the same values there.
			if(x[i] > t - s && x[i] < t + s) {
				// With z = (x - t) / s this is 1/2 + z/2 + sin(PI z)/(2 PI); at x = t, z = 0 and p
				// = 0.5.
				p[i] = (Math.PI + Math.PI * (x[i] - t) / s + Math.sin(Math.PI  * (x[i] - t) / s)) / (2 * Math.PI);
			} else if(x[i] >= t + s) {
				p[i] = 1;
			} else {
				p[i] = 0;
			}
		}
		return p;
	}

	@Override
	public double[] inv(double[] p) {
		double t = getDouble(PARAM_T);
		double s = getDouble(PARAM_S);
		double tol = 1e-009;
		// With u = 0.5 - p, the root of a1*sin(a3*d) + a2*d + u gives the offset d = x - t; its
		// derivative is a2*cos(a3*d) + a2, the denominator used below.
		double a1 = 1 / (2 * Math.PI);
		double a2 = 1 / (2 * s);
		double a3 = Math.PI / s;
		double[] r = new double[p.length];
		
		for(int i = 0; i < r.length; i++) {
			if(p[i] < 1.0 && p[i] > 0.0) {
				// Newton iteration on the centred cdf
				double u = 0.5 - p[i];								
				// The linear guess (p - 0.5) * s starts Newton in the right half; for p = 0.5 it
				// is 0, the first step does not move, the loop is skipped, and the result is t.
				double out = - u * s;								
				double outNext = out - ((a1 * Math.sin(a3 * out) + (a2 * out) + u) 
				/ ((a2 * Math.cos(a3 * out)) + a2));
				boolean indxS = Math.abs(outNext - out) > tol;	
				double outPrev = out;
				
				// outPrev carries the latest iterate, and out is only replaced once a step changes
				// the value by no more than tol.
				while(indxS) {
					outNext = outPrev - ((a1 * Math.sin(a3 * outPrev) + (a2 *outPrev) + u)
					/ ((a2 * Math.cos(a3 * outPrev)) + a2));
					indxS = Math.abs(outNext - outPrev) > tol;	
		 
					if(indxS) {
						outPrev = outNext;
					} else {
						out = outNext;
					}
		 
				}
				r[i] = out + t;
				
			} else if(p[i] == 0.0) {
				r[i] = t - s;
			} else if(p[i] == 1.0) {
				r[i] = t + s;
			} else {
				// Probabilities outside [0, 1] and NaN fail every test above and map to NaN.
				r[i] = Double.NaN;
			}
		}
		return r;
	}  
	
	@Override
	public double max() {
		double t = getDouble(PARAM_T);
		double s = getDouble(PARAM_S);
		return t + s;
	}

	@Override
	public double min() {
		double t = getDouble(PARAM_T);
		double s = getDouble(PARAM_S);

		return t - s;
	}

	@Override
	public double var() {
		double s = getDouble(PARAM_S);
		// This equals s^2 * (1/3 - 2/PI^2), written as a multiple of (s/PI)^2.
		return (s / Math.PI) * (s / Math.PI) * ((Math.PI * Math.PI / 3.) - 2);
	}

	@Override
	public double skew() {
		return 0;
	}

	@Override
	public double kurt() {
		// The value uses no parameter, because kurtosis is the same for every location and scale.
		return -44.45454620401449/(5 * Math.pow(3.869604401089358,2)) + 3;
	}


	@Override
	public double mean() {
		double t = getDouble(PARAM_T);
		return t;
	}

	@Override
	public double mode() {
		double t = getDouble(PARAM_T);
		return t;
	}

	@Override
	public double[] mle(double[] x) throws SolverException {
		double m = Descriptive.mean(x);
		double min = Descriptive.min(x);
		double max = Descriptive.max(x);
		double[] lb = {Double.NEGATIVE_INFINITY, 0};
		// The start scale is the larger distance from the mean to a sample extreme, plus 1, so
		// every sample falls inside the support. For data 1, 2, 6 the mean is 3 and s = max(2, 3)
		// + 1 = 4, so the support is [-1, 7]. The lower bound keeps s non-negative.
		return MLE.fit(this, x, new double[] {m, Math.max(m - min, max - m) + 1}, lb);
	}

	@Override
	public double[] mom(double[] x) throws SolverException {
		double m = Descriptive.mean(x);
		double min = Descriptive.min(x);
		double max = Descriptive.max(x);
		double[] lb = {Double.NEGATIVE_INFINITY, 0};
		return MoM.fit(this, x, new double[] {m, Math.max(m - min, max - m) + 1}, lb);
	}

	public static class CosineMetadata extends FunctionDistributionMetadata {
		public static final String KEY = "cosine";

		public CosineMetadata() {
			// Parameters are listed as t then s, matching PARAM_T and PARAM_S, and s carries the
			// boundary condition 0 < x.
			super(KEY, new String[]{KEY}, "Cosine", 
			"Specifies an cosine distribution with the entered location t and scale s.",
			new FunctionParameterMetadata("t", "Location", new Double(0), "Location"),
			new FunctionParameterMetadata("s", "Scale", new Double(Math.PI),
					"Scale", new se.belbezo.math.common.BoundaryConditions("0<x"))
			);
		}

		@Override
		public void test(Object... parameterValues) throws IllegalArgumentException {
			super.test(parameterValues);
		}
	}
}
