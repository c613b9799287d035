/*
 * Models the number of failures drawn before the s-th success when sampling without replacement
 * from M items of which D are successes, on the integers 0 to M - D. Every probability comes from
 * the log-gamma expression in pfunc. The cdf sums pfunc term by term, inv steps a counter through
 * the running sum of pdf values, and mode walks up the pdf. The moments use closed forms in s, D
 * and M. Fitting checks that the data are non-negative integers before handing the work to the
 * generic MLE or MoM solvers.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.fit.MLE;
import se.belbezo.math.fit.MoM;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractDiscreteDistribution;
import se.belbezo.math.stat.samp.DistUtil;

public class InvHyge extends AbstractDiscreteDistribution {
	// Parameters
	private static final int PARAM_S = 0;
	private static final int PARAM_D = 1;
	private static final int PARAM_M = 2;
	/**
	 * With these defaults the support is 0..4 and the mean is 4 * 4 / 9 = 16/9; mom starts its
	 * search from the same three values.
	 */
	private static final int DEFAULT_S = 4;
	private static final int DEFAULT_D = 8;
	private static final int DEFAULT_M = 12;

	// File metadata
	private static final FunctionDistributionMetadata metadata = new InvHygeMetadata();

	public InvHyge(int s, int D, int M) {
		super(s, D, M);
	}

	public InvHyge() {
		super();
	}

	/**
	 * Each entry is truncated toward zero by the int cast, so 3.9 becomes 3; only the first three
	 * entries are read.
	 */
	public InvHyge(double[] par) {
		this((int) par[0], (int) par[1], (int) par[2]);
	}

	/**
	 * Return metadata.
	 * 
	 * @return metadata
	 */
	public FunctionDistributionMetadata getMetadata() {
		return metadata;
	}

	/**
	 * Log-gamma is used so that factorials of large population sizes never have to be formed
	 * directly.
	 */
	private double lnG(double x) {
		return DistUtil.lgammafn(x);
	}

	/**
	 * The value is C(x+s-1, x) * C(M-x-s, D-s) / C(M, D), with each binomial written as a sum of
	 * log-gammas and exponentiated once at the end. With s=4, D=8, M=12 and x=0 this gives 1 * 70
	 * / 495 ≈ 0.141.
	 */
	private double pfunc(double x, double s, double D, double M) {
		return Math.exp(lnG(x + s) + lnG(M - x - s + 1) + lnG(D + 1) + lnG(M - D + 1) - lnG(s) - lnG(D - s + 1) - lnG(M + 1)
				- lnG(x + 1) - lnG(M - D - x + 1));
	}

	public double[] pdf(double[] x) {

		double s = getDouble(PARAM_S);
		double D = getDouble(PARAM_D);
		double M = getDouble(PARAM_M);

		double[] y = new double[x.length];

		for (int i = 0; i < y.length; i++) {
			// Negative or non-integer points get zero mass; integers above M - D are not filtered
			// here and go straight to pfunc.
			if (x[i] >= 0 && x[i] == Math.round(x[i])) {
				y[i] = pfunc(x[i], s, D, M);
			} else {
				y[i] = 0.0;
			}
		}
		return y;
	}

	/**
	 * Any point at or above M - D gives exactly 1. Otherwise the masses of 0..floor(x) are added
	 * up, so a fractional x behaves like its floor. With the defaults, cdf(1.5) = (70 + 140) / 495
	 * ≈ 0.424.
	 */
	public double[] cdf(double[] x) {
		double[] y = new double[x.length];

		double s = getDouble(PARAM_S);
		double D = getDouble(PARAM_D);
		double M = getDouble(PARAM_M);

		for (int i = 0; i < x.length; i++) {
			if (x[i] >= (M - D)) {
				y[i] = 1.0;
			} else if (x[i] >= 0) {
				int j;

				// The sum restarts from zero for every element, so the cost grows with x times the
				// number of points.
				for (j = 0; j <= Math.floor(x[i]); j++) {
					y[i] = y[i] + pfunc(j, s, D, M);
				}
			} else {
				y[i] = 0.0;
			}
		}

		return y;
	}

	public double[] inv(double[] p) {
		// Starting at min(), each result is stepped up by one while the
		// running sum of pdf values is still below its probability.
		// This relies on the cdf being monotonically increasing.

		double[] r = new double[p.length];
		double cumdist;
		boolean finished;
		int count;

		// Every r[i] also starts at 0, which equals min(). In each pass r[i] moves up in lockstep
		// with count while cumdist is below p[i]. Because cumdist never decreases, an entry that
		// stops never restarts, so it ends at the smallest count whose cdf reaches p[i].
		count = (int) min();
		cumdist = pdf(count);

		do {
			finished = true;

			for (int i = 0; i < r.length; i++) {
				if (p[i] < 1 && p[i] > 0) {
					// With the defaults and p = 0.2: cdf(0) ≈ 0.141 < 0.2 moves r to 1, then
					// cdf(1) ≈ 0.424 ≥ 0.2 stops it at 1.
					if (cumdist < p[i]) {
						r[i]++;
						// The loop repeats only while some entry in (0, 1) has not yet been
						// reached. Entries equal to 0 or 1, or outside [0, 1], are set directly
						// and never hold it open.
						finished = false;
					}
				} else if (p[i] == 0) {
					r[i] = this.min();
				} else if (p[i] == 1) {
					r[i] = this.max();
				} else {
					r[i] = Double.NaN;
				}
			}
			count++;
			cumdist += pdf(count);
		} while (!finished);
		return r;
	}

	public double min() {
		return 0.0;
	}

	/**
	 * The largest count is M - D, which occurs when every one of the M - D failures is drawn
	 * before the s-th success.
	 */
	public double max() {
		double D = getDouble(PARAM_D);
		double M = getDouble(PARAM_M);
		return M - D;
	}

	/**
	 * Walks up from 0 while the next mass is strictly larger and returns the first point where it
	 * stops rising. With the defaults the masses are 70, 140, 150 and 100 over 495, so the result
	 * is 2.
	 */
	public double mode() {
		int i = 0;
		double pdfi = pdf(i++);
		double pdfi1 = pdf(i);
		while (pdfi < pdfi1) {
			pdfi = pdfi1;
			pdfi1 = pdf(++i);
		}
		return i - 1;
	}

	public double mean() {
		double s = getDouble(PARAM_S);
		double D = getDouble(PARAM_D);
		double M = getDouble(PARAM_M);

		// Closed form s(M - D)/(D + 1); the defaults give 16/9 ≈ 1.78.
		return (s * (M - D) / (D + 1));
	}

	public double var() {
		double s = getDouble(PARAM_S);
		double D = getDouble(PARAM_D);
		double M = getDouble(PARAM_M);

		return (s * (M - D) * (M + 1) * (D - s + 1) / ((Math.pow(D + 1, 2)) * (D + 2)));
	}

	public double skew() {
		double s = getDouble(PARAM_S);
		double D = getDouble(PARAM_D);
		double M = getDouble(PARAM_M);

		// The leading var() over var()^1.5 reduces to dividing by the standard deviation.
		return (var() * (D - 2 * M - 1) * (2 * s - D - 1) / ((D + 1) * (D + 3) * Math.pow(var(), 1.5)));
	}

	public double kurt() {
		double s = getDouble(PARAM_S);
		double D = getDouble(PARAM_D);
		double M = getDouble(PARAM_M);

		return ((((D + 1) * (D - 6 * s) + 3 * (M - D) * (M + 1) * (s + 2) + 6 * s * s - 3 * (M - D) * (M + 1) * s
				* (6 + s) / (D + 1)) + (18 * (M - D) * (M + 1) * s * s / (Math.pow(D + 1, 2)))) / ((D + 3) * (D + 4) * var()));
	}

	public double[] mle(double[] x) throws SolverException {
		// isdiscrete is checked first, so a non-integer sample is rejected before its sign is
		// examined.
		if (!isdiscrete(x)) {
			throw new SolverException("Inverse Hypergeometric", "Maximum Likelihood",
					"Only integer data can be fitted.");
		} else if (Descriptive.min(x) >= 0) {
			double max = Descriptive.max(x);
			double[] lb = { 0, 0, 0 };
			// M starts one above the largest observation so that every observed count lies inside
			// the initial support 0..M - D. For example, if the largest observation is 6, M starts
			// at 7.
			double[] start = { 1, 1, max + 1 };

			// All three lower bounds are zero, and no upper bound is given to the solver.
			return MLE.fit(this, x, start, lb);
		} else {
			throw new SolverException("Inverse Hypergeometric", "Maximum Likelihood",
					"Negative data cannot be fitted.");
		}
	}

	/**
	 * Uses the same integer and sign checks as mle, but starts the moment-matching search from the
	 * fixed defaults 4, 8, 12.
	 */
	public double[] mom(double[] x) throws SolverException {
		if (!isdiscrete(x)) {
			throw new SolverException("Inverse Hypergeometric", "Method of Moments",
					"Only integer data can be fitted.");
		} else if (Descriptive.min(x) >= 0) {
			double[] lb = { 0, 0, 0 };
			double[] start = { 4, 8, 12 };

			return MoM.fit(this, x, start, lb);
		} else {
			throw new SolverException("Inverse Hypergeometric", "Method of Moments",
					"Negative data cannot be fitted.");
		}
	}

	/**
	 * Enforces s ≤ D ≤ M before the base class applies its own checks. Equal values pass this
	 * step, so s = D = M is accepted here.
	 */
	public boolean isValidPars(double[] x) {
		if (x[PARAM_S] > x[PARAM_D]) {
			return false;
		}

		if (x[PARAM_D] > x[PARAM_M]) {
			return false;
		}

		return super.isValidPars(x);
	}

	public static class InvHygeMetadata extends FunctionDistributionMetadata {
		public static final String KEY = "invhyge";

		public InvHygeMetadata() {
			// The parameter keys are S, N and M, with lower-case aliases; N fills the D slot at
			// index 1. Each bound only requires a value greater than zero, and the ordering
			// between parameters is left to test.
			super(KEY, new String[] { "inversehypergeometric" }, "Inverse Hypergeometric",
					"Specifies an Inverse Hypergeometric distribution with size of the population M, number of items with the desired characteristic in the population K and number of samples drawn n.",
					new FunctionParameterMetadata("S", "Success", new Integer(DEFAULT_S), "Success", new BoundaryConditions(
							"0<x")).altKeys("s"), new FunctionParameterMetadata("N", "Number", new Integer(DEFAULT_D),
							"Number of individuals of interest", new BoundaryConditions("0<x")).altKeys("n"),
					new FunctionParameterMetadata("M", "Size of population", new Integer(DEFAULT_M), "Size of the population",
							new BoundaryConditions("0<x")).altKeys("m"));
			setInformation("<p>"
					+ "In probability theory and statistics, the hypergeometric distribution is a discrete probability distribution that describes the number of successes in a sequence of n draws from a finite population without replacement."
					+ "</p>"
					+ "<p>"
					+ "There is a shipment of <b>M</b> objects in which <b>K</b> are defective. The hypergeometric distribution describes the probability that in a sample of <b>n</b> distinctive objects drawn from the shipment exactly <b>x</b> objects are defective."
					+ "</p>"
					+ "<p>"
					+ "In general, if a random variable X follows the hypergeometric distribution with parameters M, K and n, then the probability of getting exactly x successes is given by"
					+ "</p>"
					+ "<p>"
					+ "<tt>f(x,M,K,n) = over(K,x)*over(M-k,n-x)/over(M,n)<br>"
					+ "where&nbsp;&nbsp;over(n,k) = n!/(k!*(n-k)!)"
					+ "</tt>"
					+ "</p>"
					+ "<p>"
					+ "The formula can be understood as follows: There are over(M,n) possible samples (without replacement). There are over(K,x) ways to obtain x defective objects and there are over(M-k,n-x) ways to fill out the rest of the sample with non-defective objects."
					+ "</p>"
					+ "<p>"
					+ "The fact that the sum of the probabilities, as x runs through the range of possible values, is equal to 1, is essentially Vandermonde's identity from combinatorics."
					+ "</p>"
					+ "<p>support [max(0,K+n-M) &lt;= x &lt;= min(K,n)]</p>" + "<br>");
		}

		@Override
		public void test(Object... parameterValues) throws IllegalArgumentException {
			super.test(parameterValues);
			// The values are cast to Integer and compared in index order, giving the same s ≤ D ≤
			// M rule as isValidPars.
			if ((Integer) parameterValues[PARAM_S] > (Integer) parameterValues[PARAM_D]) {
				throw new IllegalArgumentException("Parameter s must be less or equal to D");
			}
			if ((Integer) parameterValues[PARAM_D] > (Integer) parameterValues[PARAM_M]) {
				throw new IllegalArgumentException("Parameter D must be less or equal to M");
			}
		}
	}
}
