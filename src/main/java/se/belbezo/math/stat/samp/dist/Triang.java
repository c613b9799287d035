package se.belbezo.math.stat.samp.dist;

import java.util.Arrays;

import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.fit.MLE;
import se.belbezo.math.fit.MoM;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;

//----------------------------------------------------------------------------------------------------
//   TRIANGULAR DISTRIBUTION
//----------------------------------------------------------------------------------------------------
/**
 * In probability theory and statistics, the triangular distribution is a 
 * continuous probability distribution with lower limit a, mode c and 
 * upper limit b. The Triangular Distribution is typically used as a subjective
 * description of a population for which there is only limited sample data, and
 * especially in cases where the relationship between variables is known but data 
 * is scarce (possibly because of the high cost of collection). It is based 
 * on a knowledge of the minimum and maximum and an "inspired guess" as to 
 * the modal value.
 * 
 * f(x,a,b,c) = 
 *   2*(x-a)/((b-a)*(c-a)), for a<x<=c	
 *   2*(b-x)/((b-a)*(b-c)), for c<x<b
 *   0, otherwise                  
 *                                                            
 * support [a <= x <= b]
 */
public class Triang extends AbstractContinuousDistribution {

	public static final int PARAM_A = 0;
	public static final int PARAM_B = 1;
	public static final int PARAM_C = 2;

	private final static double DEFAULT_A = 0;
	private final static double DEFAULT_B = 1;
	private final static double DEFAULT_C = .5;

	/**
	 * Create the distribution with the given parameters
	 * @param a the minimum value
	 * @param b the maximum value
	 * @param c the mode
	 */
	public Triang(double a, double b, double c) {
		super(a,b,c);
	}
	/**
	 * Create the distribution with default parameters
	 */
	public Triang() {
		this(DEFAULT_A,DEFAULT_B,DEFAULT_C);
	}
	public Triang(double[] par) {
		this(par[0],par[1],par[2]);
	}    

	private final static FunctionDistributionMetadata metadata = new TriangMetadata();
	public FunctionDistributionMetadata getMetadata() {
		return metadata;
	}	
	public static class TriangMetadata extends FunctionDistributionMetadata {
		public final static String KEY = "triang";
		public TriangMetadata() {
			super(KEY, new String[]{"triangular"}, "Triangular",
					"Specifies a triangular distribution with three points a minimum, most likely and maximum.",
					new FunctionParameterMetadata("min","Min",new Double(0),"The minimum value",true, new Double[0]),
					new FunctionParameterMetadata("max","Max",new Double(1),"The maximum value",true, new Double[0]),
					new FunctionParameterMetadata("mode","Mode",new Double(.5),"The most likely value",true, new Double[0])
			);

			setInformation(
					"<p>In probability theory and statistics, the triangular distribution is a " +
					"continuous probability distribution with lower limit a, mode c and " +
					"upper limit b.</p>" +
					"<p>The Triangular Distribution is typically used as a subjective" +
					" description of a population for which there is only limited sample data, and " +
					"especially in cases where the relationship between variables is known but data " +
					"is scarce (possibly because of the high cost of collection). It is based " +
					"on a knowledge of the minimum and maximum and an \"inspired guess\" as to " +
					"the modal value.</p>" +
					"<p>The probability distribution function of the triangular distribution is:</p>" +
					"<p><tt>f(x,a,b,c) = <br>" +
					"&nbsp;&nbsp;2*(x-a)/((b-a)*(c-a)), for a&lt;x&lt;=c<br>" +
					"&nbsp;&nbsp;2*(b-x)/((b-a)*(b-c)), for c&lt;x&lt;b<br>" +
					"&nbsp;&nbsp;0, otherwise<tt></p>" +
					"<p>support [a &lt;= x &lt;= b]" +
					"</p><br>");
		}
		public void test(Object... parameterValues) throws IllegalArgumentException {
			super.test(parameterValues);
			if((Double) parameterValues[2] < (Double) parameterValues[0]) {
				throw new IllegalArgumentException("The mode must be greater or equal to the lower bound");
			}
			if((Double) parameterValues[2] > (Double) parameterValues[1]) {
				throw new IllegalArgumentException("The mode must be lower or equal to the upper bound");
			}
			if((Double) parameterValues[1] <= (Double) parameterValues[0]) {
				throw new IllegalArgumentException("The maximum value must be larger than the minimum value");
			}
		}
	}

	@Override
	public double[] pdf(double[] x) {
		double[] y = new double[x.length];

		double a = getDouble(PARAM_A);
		double b = getDouble(PARAM_B);
		double c = getDouble(PARAM_C);

		for(int i = 0;i<y.length;i++) {
			// The a!=c and b!=a guards keep every divisor non-zero. With a==c each x in (a,b]
			// falls to the falling branch, and with c==b to the rising one. x==a gives 0.
			if(x[i]>a && x[i]<=c && a!=c && b!=a) {
				y[i] = 2*(x[i]-a)/(b-a)/(c-a);
			} else if(x[i]>a && x[i]>c && x[i]<=b && b!=a && b!=c){
				y[i] = 2*(b-x[i])/(b-a)/(b-c);
			} else {
				y[i] = 0;
			}
		}
		return y;
	}

	@Override
	public double[] cdf(double[] x) {
		double[] p = new double[x.length];

		double a = getDouble(PARAM_A);
		double b = getDouble(PARAM_B);
		double c = getDouble(PARAM_C);

		for(int i =0;i<p.length;i++) {
			if (x[i]>=a && x[i]<=c) {
				// Both branches meet at the mode, where the cdf is (c-a)/(b-a). With the defaults
				// 0, 1, 0.5, x=0.25 gives 0.0625/0.5 = 0.125.
				p[i] = (Math.pow((x[i]-a),2))/((c-a)*(b-a)); 
			} else if (x[i]>c && x[i]<=b) {
				p[i] = 1 - (Math.pow((b-x[i]),2))/((b-a)*(b-c)); 
			} else if (x[i]>b) {
				p[i] = 1; 
			} else {
				p[i] = 0;
			}
		}
		return p;
	}

	public double[] inv(double[] p) {
		double[] r = new double[p.length];

		double a = getDouble(PARAM_A);
		double b = getDouble(PARAM_B);
		double c = getDouble(PARAM_C);

		for (int i =0;i<r.length;i++) {
			// Probabilities outside [0,1] give NaN rather than an exception.
			if(p[i]<=1 && p[i]>=0) {
				// (c-a)/(b-a) is the cdf at the mode, so it splits the rising side from the
				// falling side. With the defaults, p=0.125 gives sqrt(1*0.5*0.125) = 0.25,
				// matching cdf(0.25).
				if(p[i]<((c-a)/(b-a))) {
					r[i] = a + Math.sqrt((b-a)*(c-a)*p[i]);
				} else {
					r[i] = b - Math.sqrt((b-a)*(b-c)*(1-p[i]));
				}
			} else {
				r[i] = Double.NaN;
			}
		}
		return r;
	}

	@Override
	public double max() {
		double b = getDouble(PARAM_B); 
		return b;
	}

	@Override
	public double min() {
		double a = getDouble(PARAM_A);
		return a;
	}

	@Override
	public double mean() {
		double a = getDouble(PARAM_A);
		double b = getDouble(PARAM_B);
		double c = getDouble(PARAM_C);
		return (a+b+c)/3;
	}

	@Override
	public double var() {
		double a = getDouble(PARAM_A);
		double b = getDouble(PARAM_B);
		double c = getDouble(PARAM_C);
		// With the defaults 0, 1, 0.5 this is 0.75/18 = 1/24.
		return (a*a + c*c + b*b - a*c - a*b - c*b)/18;
	}

	@Override
	public double skew() {
		double a = getDouble(PARAM_A);
		double b = getDouble(PARAM_B);
		double c = getDouble(PARAM_C);
		// 18*var() equals a²+b²+c²-ab-ac-bc, so the denominator is 5 times that to the power 3/2.
		// With c at the midpoint (a+b)/2 the first factor is zero, and so is the skew.
		return Math.sqrt(2)*(a + b -2*c)*(2*a - b - c)*(a - 2*b + c)/(5*Math.pow(18*var(), (3.0/2.0)));
	}

	@Override
	public double kurt() {
		// The kurtosis is the same for every a, b and c.
		return 2.4;
	}

	@Override
	public double mode() {
		double c = getDouble(PARAM_C);
		return c;
	}

	@Override
	public double[] fit(double[] x) {
		double a = Descriptive.min(x);
		double b = Descriptive.max(x);
		double mean = Descriptive.mean(x);

		// Solves mean = (a+b+c)/3 for c, then clamps it into [a,b]. For {0,1,2,5}: a=0, b=5, mean
		// 2, so c = 6-0-5 = 1.
		double c = Math.min(Math.max(mean * 3 - a - b, a), b);
		return new double[] {a, b, c};
	}

	@Override
	public double[] mle(double[] x) throws SolverException {
		double min = Descriptive.min(x);
		double max = Descriptive.max(x);
		// Starting a and b one unit beyond the sample extremes puts every sample inside the
		// starting support. The bounds keep a at most the sample minimum, b at least the sample
		// minimum and c within [min,max].
		double[] start = new double[]{min -1,max+1,Descriptive.mean(x)};
		double[] lb = new double[]{Double.NEGATIVE_INFINITY,min,min};
		double[] ub = new double[]{max,Double.POSITIVE_INFINITY,max};
		return MLE.fit(this, x, start, lb, ub);

	}

	@Override
	public double[] mom(double[] x) throws SolverException {
		double min = Descriptive.min(x);
		double max = Descriptive.max(x);
		double[] start = new double[]{min -1,max+1,Descriptive.mean(x)};
		double[] lb = new double[]{Double.NEGATIVE_INFINITY,min,min};
		double[] ub = new double[]{max,Double.POSITIVE_INFINITY,max};
		return MoM.fit(this, x, start, lb, ub);
	}

	@Override
	public double entropy() {        
		double a = getDouble(PARAM_A);
		double b = getDouble(PARAM_B);
		// Depends only on the width b-a; the mode does not enter.
		return 0.5 + Math.log((b-a)/2);
	}

	/**
	 * <p>Determines the minimum and maximum parameters from percentiles.</p>
	 * 
	 * @param args the bottom percentile (0-100), the value at the bottom percentile,
	 *             the top percentile (0-100), the value at the top percentile and
	 *             the mode of the distribution
	 * @return The minimum, maximum and mode values for the distribution
	 */
	public static double[] perc2par(double... args) {
		double p1 = args[0];
		double r1 = args[1];
		double p2 = args[2];
		double r2 = args[3];
		double c = args[4];
		// q is the cdf at the mode, (c-a)/(b-a), chosen so that both given percentiles are met.
		// The percentages are turned into fractions here.
		double q = fzero(p1/100,r1,p2/100,r2,c);
		// From p1 = (r1-a)²/((b-a)(c-a)) and q = (c-a)/(b-a) follows sqrt(p1/q) = (r1-a)/(c-a),
		// which is solved for a. b follows the same way from the upper tail. Example 5% at -1, 95%
		// at 1, mode 0: q=0.5, sqrt(0.1)≈0.316, a≈-1.4625, b≈1.4625.
		double a = (r1-c*Math.sqrt(p1/100/q))/(1-Math.sqrt(p1/100/q));
		double b = (r2-c*Math.sqrt((1 - p2/100)/(1 - q)))/(1-Math.sqrt((1 - p2/100)/(1 - q)));

		return new double[] {a,b,c};

	}

	private static double fzero(double p1, double r1, double p2, double r2, double c) {
		double min = p1;
		double max = p2;
		int niter = 0;
		// Bisection on [p1,p2] keeps the half where the residual changes sign. For percentiles
		// within 0..100 the width is at most 1, so the 1e-10 tolerance is reached in about 34
		// steps, well under the 1000-step cap that yields NaN.
		while(max-min>1e-10 && niter<1000) {
			niter++;
			double gmin = percentileResidual(min,p1,r1,p2,r2,c);
			double gmiddle = percentileResidual(min+(max-min)/2,p1,r1,p2,r2,c);
			if(Math.signum(gmin) != Math.signum(gmiddle)) {
				max -= (max-min)/2;
			} else {
				min += (max-min)/2;
			}
		}
		if(niter == 1000) {
			return Double.NaN;
		} else {
			return min + (max-min)/2;
		}
	}

	private static double percentileResidual(double q, double p1, double r1, double p2, double r2, double c) {
		// This is the cdf at the mode, (c-a)/(b-a), with a and b written in terms of q as in
		// perc2par, minus q. Its root is the self-consistent q.
		return (c - r1) * (1-Math.sqrt((1-p2)/(1-q)))/((r2-c)*(1-Math.sqrt(p1/q)) + (c - r1) * (1-Math.sqrt((1-p2)/(1-q)))) - q;
	}
	@Override
	public boolean isValidPars(double[] x) {
		// The same rule as the metadata test: a<b and a <= c <= b.
		return super.isValidPars(x) && x[0]<x[1] && x[0] <= x[2] && x[2]<=x[1];
	}

	/**
	 * Search for min, max and mode for small samples.
	 */
	public static class ABSearch {
		/**
		 * The state of a search is held in static fields shared by every caller. search fills them
		 * before any helper reads them.
		 */
		static double[] sorted;
		static int sampleSize;
		static double delta = 0.00001;
		static int bestIndex;

		/**
		 * Search for min, max and mode for small samples.
		 * @param X A vector with one measurement per vector
		 * @return An array of the three parameters [min max mode]
		 */
		public static double[] search(double[] X) {
			return search(X, 0.00001);
		}
		/**
		 * Search for min, max and mode for small samples.
		 * @param X A vector with one measurement per vector
		 * @param indelta The delta to use when search for the minimum.
		 * @return An array of the three parameters [min max mode]
		 */
		public static double[] search (double[] X, double indelta) {
			delta = indelta;
			sorted = X.clone();
			Arrays.sort(sorted);
			sampleSize = sorted.length;

			double Gk;
			// Needs at least two values: sorted[0] is read here and sorted[1] by boundCandidate.
			double uak = sorted[0];
			// The lower bracket for a starts one sample range below the smallest value. It moves
			// down by one more range until the a-derivative is no longer negative.
			double lak = sorted[0] - (sorted[sampleSize-1] - sorted[0]);
			double ak,bk;
			do {
				bk = BSearch(lak);
				Gk = ddaG(lak, bk, bestIndex);
				if(Gk < 0) {
					uak = lak;
					lak = lak-(sorted[sampleSize-1] - sorted[0]);
				} else {
					break;
				}
			} while(true);
			do {
				// Bisection on a. Each step refits b, which also refreshes bestIndex. It stops
				// when the derivative is within delta or the bracket is narrower than delta.
				ak = (lak+uak)/2;
				bk = BSearch(ak);
				Gk = ddaG(ak, bk, bestIndex);
				if (Math.abs(Gk) >= delta) {
					if (Gk < 0) {
						uak = ak;
					} else {
						lak = ak;
					}
					continue;
				}	else {
					break;
				}
			} while(uak - lak >= delta);
			// bestIndex is 1-based, so the mode is the bestIndex-th smallest value.
			double mk = sorted[bestIndex-1];
			return new double[] {ak,bk,mk};
		}

		/**
		 * Derivative with respect to a of the log-likelihood n·ln(2/(b-a)) +
		 * ln(weightProduct(a,b,r)), with the mode at the r-th smallest value (1-based).
		 */
		private static double ddaG(double a, double b, int r) {
			double Gk = sampleSize / (b - a);
			for (int i=1; i<=r-1; i++) {
				Gk = Gk + (sorted[i-1] - sorted[r-1]) / ((sorted[i-1] - a) * (sorted[r-1] - a));
			}
			return Gk;
		}
		/**
		 * The matching derivative with respect to b.
		 */
		private static double ddbG(double a, double b, int r) {
			double Gk = -sampleSize / (b - a);
			for (int j=r+1; j<=sampleSize; j++) {
				Gk = Gk + (sorted[j-1]-sorted[r-1]) / ((b-sorted[r-1])*(b-sorted[j-1]));
			}
			return Gk;
		}

		private static double BSearch(double a) {
			double b;
			// b cannot lie below the largest value; upperBound gives the top of the bracket.
			double lbk = sorted[sampleSize-1];
			double ubk = upperBound(a);
			do {
				b 	 = (lbk+ubk)/2;
				// Sets bestIndex as a side effect; search reads it after this returns.
				bestIndex = rhat(a, b);
				double Gk	 = ddbG(a, b, bestIndex);
				if (Math.abs(Gk) >=delta){
					if (Gk < 0) {
						ubk = b;
					} else {
						lbk = b;
					}
					continue;
				} else {
					break;
				}
			} while(ubk - lbk >= delta);
			return b;
		}

		private static int rhat(double a, double b) {
			int r = 1;
			double val,maxval;
			// Strict > keeps the lowest index among equal products.
			maxval = weightProduct(a, b, r);
			for (int i=1; i<=sampleSize; i++) {
				val = weightProduct(a, b, i);
				if (val > maxval) {
					maxval = val;
					r  = i;
				}
			}
			return r;
		}

		/**
		 * Product of the rising-side ratios below the r-th value and the falling-side ratios above
		 * it. This is the likelihood for mode sorted[r-1] without the (2/(b-a))^n factor.
		 */
		private static double weightProduct(double a, double b, int r){
			double ut = 1.0;
			for (int i=1; i<=r-1; i++) {
				ut *= (sorted[i-1]-a) / (sorted[r-1]-a);
			}
			for (int i=r+1; i<=sampleSize; i++) {
				ut *= (b-sorted[i-1]) / (b-sorted[r-1]);
			}
			return ut;
		}

		private static double upperBound(double a) {
			double ut = boundCandidate(a,1);
			for (int r=2; r<=sampleSize-1; r++) {
				ut = Math.max(ut, boundCandidate(a, r));
			}
			return ut;
		}

		private static double boundCandidate(double a, int r) {
			// root = ((x_r-a)/(x_{r+1}-a))^(r/(n-r)). r runs only to n-1, so x_{r+1} exists and
			// n-r >= 1.
			double root = Math.pow(Math.pow((sorted[r-1]-a) / (sorted[r+1-1]-a),r), 1.0/(sampleSize-r)); 
			return (sorted[r+1-1]-sorted[r-1]*root)/ (1-root);
		}

	}
}
