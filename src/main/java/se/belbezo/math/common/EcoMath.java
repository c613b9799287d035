/*
 * Maps the names and operators of an expression language to Java text, and supplies the static
 * numeric functions that much of that text calls. An instance builds its own table in the
 * constructor, and get looks a name up in it, for example "power" gives "Math.pow" and "~=" gives
 * "!=". The static methods work only on doubles and treat any nonzero value as true, returning 1.0
 * or 0.0 for logic. Each table function comes in three forms: a varargs form that splits
 * alternating x,y values into arrays, a scalar array form that does the work, and an
 * array-of-points form that calls the scalar form once per point.
 */
package se.belbezo.math.common;

import java.time.Month;
import java.time.Year;
import java.util.HashMap;
import java.util.Map;

import se.belbezo.math.stat.samp.DistUtil;
import se.belbezo.math.stat.samp.dist.Norm;

public class EcoMath {

	/**
	 * Keys are expression names; values are Java method names, constant expressions or operator
	 * text. Several keys map to themselves ("time", "+", "?"), while "~" and "~=" become "!" and
	 * "!=".
	 */
	private final Map<String, String> map = new HashMap<String, String>();

	/**
	 * 365.2425 days * 24 hours * 60 minutes * 60 seconds = 31556952 seconds
	 */
	public static double YEAR_IN_SECONDS = 31556952;

	public EcoMath() {
		map.put("abs", "Math.abs");
		map.put("acos", "Math.acos");
		map.put("acosh", "EcoMath.acosh");
		map.put("and", "EcoMath.and");
		map.put("asin", "Math.asin");
		map.put("asinh", "EcoMath.asinh");
		map.put("atan2", "Math.atan2");
		map.put("atan", "Math.atan");
		map.put("atanh", "EcoMath.atanh");
		map.put("ceil", "Math.ceil");
		map.put("cosh", "Math.cosh");
		map.put("cos", "Math.cos");
		map.put("eps", "Math.ulp(1.0)");
		map.put("ulp", "Math.ulp");
		map.put("exp", "Math.exp");
		map.put("fix", "EcoMath.fix");
		map.put("floor", "Math.floor");
		map.put("hypot", "Math.hypot");
		map.put("log10", "Math.log10");
		map.put("log2", "EcoMath.log2");
		map.put("log", "Math.log");
		map.put("max", "EcoMath.max");
		map.put("min", "EcoMath.min");
		map.put("mean", "EcoMath.mean");
		map.put("mod", "EcoMath.mod");
		map.put("nand", "EcoMath.nand");
		map.put("nor", "EcoMath.nor");
		map.put("not", "EcoMath.not");
		map.put("or", "EcoMath.or");
		map.put("pi", "Math.PI");
		map.put("power", "Math.pow");
		map.put("rem", "EcoMath.rem");
		map.put("round", "Math.round");
		map.put("sign", "Math.signum");
		map.put("sinh", "Math.sinh");
		map.put("sin", "Math.sin");
		map.put("sum" , "EcoMath.sum");
		map.put("prod", "EcoMath.prod");
		map.put("sqrt", "Math.sqrt");
		map.put("tanh", "Math.tanh");
		map.put("tan", "Math.tan");
		map.put("time", "time");
		map.put("iteration", "iteration");
		map.put("start_time", "start_time");
		map.put("end_time", "end_time");
		map.put("xor", "EcoMath.xor");
		map.put("erf", "EcoMath.erf");
		map.put("erfc", "EcoMath.erfc");
		map.put("useInputAbove", "EcoMath.useInputAbove");
		map.put("useInputNearest", "EcoMath.useInputNearest");
		map.put("useInputBelow", "EcoMath.useInputBelow");
		map.put("interpolationExtrapolation", "EcoMath.interpolationExtrapolation");
		map.put("interpolationUseEndValues", "EcoMath.interpolationUseEndValues");
		map.put("binomial", "EcoMath.binomial");
		map.put("factorial", "EcoMath.factorial");
		
		map.put("normpdf", "EcoMath.normpdf");
		map.put("normcdf", "EcoMath.normcdf");
		map.put("norminv", "EcoMath.norminv");
		
		// Maps to iffunction because if is a reserved word in Java and cannot name a method.
		map.put("if", "EcoMath.iffunction");
		
		map.put("bq2mole", "EcoMath.bq2Mole");
		map.put("mole2bq", "EcoMath.mole2Bq");
		map.put("daysOfYear", "EcoMath.daysOfYear");
		map.put("daysOfMonth", "EcoMath.daysOfMonth");
		
		map.put("+", "+");
		map.put("-", "-");
		map.put("*", "*");
		map.put("/", "/");
		map.put(">", ">");
		map.put("<", "<");
		map.put("&", "&");
		map.put("|", "|");
		map.put("~", "!");
		map.put("<=", "<=");
		map.put(">=", ">=");
		map.put("==", "==");
		map.put("~=", "!=");
		map.put("&&", "&&");
		map.put("||", "||");
		map.put("^", "^");
		map.put(":", ":");
		
		
		
		map.put("?", "?");

	}

	/**
	 * Any nonzero condition picks istrue, NaN included, since NaN != 0 is true.
	 */
	public static final double iffunction(double bool, double istrue, double isfalse) {
		return bool != 0 ? istrue : isfalse;
	}
	
	/**
	 * When the condition is zero the result is 0 rather than a second branch value.
	 */
	public static final double iffunction(double bool, double istrue) {
		return bool != 0 ? istrue : 0;
	}
	
	/**
	 * Builds a new Norm for every call; mean and std are passed on unchanged.
	 */
	public static final double normpdf(double x, double mean, double std) {
		return (new Norm(mean, std)).pdf(x);
	}
	
	public static final double normcdf(double x, double mean, double std) {
		return (new Norm(mean, std)).cdf(x);
	}
	
	public static final double norminv(double p, double mean, double std) {
		return (new Norm(mean, std)).inv(p);
	}
	
	/**
	 * With no values the result stays NEGATIVE_INFINITY.
	 */
	public static final double max(double ... values) {
		double max = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < values.length; i++) {
			max = max > values[i] ? max : values[i];
		}
		return max;
	}

	/**
	 * With no values the result stays POSITIVE_INFINITY.
	 */
	public static final double min(double ... values) {
		double min = Double.POSITIVE_INFINITY;
		for (int i = 0; i < values.length; i++) {
			min = min < values[i] ? min : values[i];
		}
		return min;
	}
	
	/**
	 * With no values the sum is 0.
	 */
	public static final double sum(double ... values) {
		double sum = 0;
		for (int i = 0; i < values.length; i++) {
			sum += values[i];
		}
		return sum;
	}
	
	public static final double mean(double ... values) {
		// Without this guard an empty input would give 0/0, which is NaN.
		if (values.length == 0) {
			return 0.0;
		}
		double sum = 0;
		for (int i = 0; i < values.length; i++) {
			sum += values[i];
		}
		return sum / values.length;
	}
	
	/**
	 * With no values the product is 1.
	 */
	public static final double prod(double ... values) {
		double prod = 1;
		for (int i = 0; i < values.length; i++) {
			prod *= values[i];
		}
		return prod;
	}
	
	/**
	 * Gives NaN for a below 1, where a square root goes negative; a = 1 gives log(1 + 0) = 0.
	 */
	public static double acosh(double a) {
		return 2.0 * Math.log(Math.sqrt((a + 1.0) / 2.0) + Math.sqrt((a - 1.0) / 2.0));
	}

	public static double asinh(double a) {
		return Math.log(a + Math.sqrt(1.0 + a * a));
	}

	/**
	 * a = 1 gives positive infinity and a = -1 negative infinity; beyond them a log of a negative
	 * number gives NaN.
	 */
	public static double atanh(double a) {
		return (Math.log(1.0 + a) - Math.log(1.0 - a)) / 2.0;
	}

	public static double log2(double a) {
		return Math.log(a) / Math.log(2.0);
	}

	/**
	 * Truncates toward zero: fix(-2.7) takes ceil and gives -2, fix(2.7) takes floor and gives 2.
	 */
	public static double fix(double a) {
		return Math.signum(a) < 0 ? Math.ceil(a) : Math.floor(a);
	}

	/**
	 * The result has the sign of the divisor: mod(-7, 3) has k = -1, -1 * 1 < 0, so it returns 2;
	 * mod(7, -3) returns -2. An int divisor of 0 throws ArithmeticException.
	 */
	public static int mod(int a, int b) {
		int k = a % b;
		return (k * Math.signum(b) < 0) ? k + b : k;
	}

	/**
	 * As the int form; a divisor of 0 gives NaN here instead of an exception.
	 */
	public static double mod(double a, double b) {
		double k = a % b;
		return (k * Math.signum(b) < 0) ? k + b : k;
	}

	/**
	 * Keeps the sign of the dividend, so rem(-7, 3) is -1, unlike mod.
	 */
	public static int rem(int a, int b) {
		return a % b;
	}

	public static double rem(double a, double b) {
		return a % b;
	}

	/**
	 * Non-short-circuit & evaluates both tests; any nonzero value, NaN included, counts as true.
	 */
	public static double and(double a, double b) {
		return a != 0 & b != 0 ? 1.0 : 0.0;
	}

	public static double or(double a, double b) {
		return a == 0 & b == 0 ? 0.0 : 1.0;
	}

	public static double nand(double a, double b) {
		return a != 0 & b != 0 ? 0.0 : 1.0;
	}

	public static double nor(double a, double b) {
		return a == 0 & b == 0 ? 1.0 : 0.0;
	}

	public static double not(double a) {
		return a == 0 ? 1.0 : 0.0;
	}

	/**
	 * Composes xor from four nand gates. For (1, 0): nandab = 1, nand(1, 1) = 0, nand(0, 1) = 1,
	 * nand(0, 1) = 1. For (1, 1): nandab = 0, and the outer nand(1, 1) gives 0.
	 */
	public static double xor(double a, double b) {
		double nandab = nand(a, b);
		return nand(nand(a, nandab), nand(b, nandab));
	}

	/**
	 * <code>erf(x) = 2/sqrt(pi) integral from 0 to x of exp(-t^2)dt</code>
	 */
	public static double erf(double x) {
		return DistUtil.erf(x);
	}

	/**
	 * <code>erfc(x) = 2/sqrt(pi) integral from x to Inf of exp(-t^2)dt</code>
	 */
	public static double erfc(double x) {
		return DistUtil.erfc(x);
	}

	/**
	 * k is rounded to the nearest whole number before use, so 2.5 becomes 3; n is passed
	 * unchanged.
	 */
	public static double binomial(double n, double k) {
		return Arithmetic.binomial(n, Math.round(k));
	}

	/**
	 * The int cast truncates toward zero, so 3.9 is treated as 3.
	 */
	public static double factorial(double k) {
		return Arithmetic.factorial((int) k);
	}

	/**
	 * X must be ascending with at least two points. Outside the range the line through the two end
	 * points is extended. With X = {0, 10, 20} and Y = {0, 5, 20}: XI = 15 stops at j = 2 and
	 * gives 0.5 * 15 + 5 = 12.5; XI = -2 uses slope 0.5 and intercept 0, giving -1.
	 */
	public static double interpolationExtrapolation(double[] X, double[] Y, double XI) {
		if (XI <= X[0]) {
			double m = (Y[0] - Y[1]) / (X[0] - X[1]);
			double b = Y[0] - m * X[0];
			return m * XI + b;
		} else if (XI >= X[X.length - 1]) {
			double m = (Y[X.length - 2] - Y[X.length - 1]) / (X[X.length - 2] - X[X.length - 1]);
			double b = Y[X.length - 1] - m * X[X.length - 1];
			return m * XI + b;
		} else {
			int j = 1;
			while (j < X.length && XI > X[j]) {
				j++;
			}
			return ((XI - X[j - 1]) / (X[j] - X[j - 1])) * (Y[j] - Y[j - 1]) + Y[j - 1];
		}
	}

	/**
	 * xandy alternates x and y; n = length / 2 drops an odd trailing value. Fewer than three
	 * values give NaN. For example (xi, 0, 0, 10, 5) becomes X = {0, 10}, Y = {0, 5}.
	 */
	public static double interpolationExtrapolation(double xi, double... xandy) {
		if (xandy.length < 3) {
			return Double.NaN;
		}
		int n = xandy.length / 2;
		double[] x = new double[n];
		double[] y = new double[n];
		for (int i = 0; i < n; i++) {
			x[i] = xandy[i * 2];
			y[i] = xandy[i * 2 + 1];
		}
		return interpolationExtrapolation(x, y, xi);
	}

	public static double[] interpolationExtrapolation(double[] X, double[] Y, double[] XI) {
		double[] YI = new double[XI.length];
		for (int i = 0; i < YI.length; i++) {
			YI[i] = interpolationExtrapolation(X, Y, XI[i]);
		}
		return YI;
	}

	/**
	 * Same search as interpolationExtrapolation, but outside the range it holds the first or last
	 * Y instead of extending a line.
	 */
	public static double interpolationUseEndValues(double[] X, double[] Y, double XI) {
		if (XI <= X[0]) {
			return Y[0];
		} else if (XI >= X[X.length - 1]) {
			return Y[X.length - 1];
		} else {
			int j = 1;
			while (j < X.length && XI > X[j]) {
				j++;
			}
			return ((XI - X[j - 1]) / (X[j] - X[j - 1])) * (Y[j] - Y[j - 1]) + Y[j - 1];
		}
	}

	public static double interpolationUseEndValues(double xi, double... xandy) {
		if (xandy.length < 3) {
			return Double.NaN;
		}
		int n = xandy.length / 2;
		double[] x = new double[n];
		double[] y = new double[n];
		for (int i = 0; i < n; i++) {
			x[i] = xandy[i * 2];
			y[i] = xandy[i * 2 + 1];
		}
		return interpolationUseEndValues(x, y, xi);
	}

	public static double[] interpolationUseEndValues(double[] X, double[] Y, double[] XI) {
		double[] YI = new double[XI.length];
		for (int i = 0; i < YI.length; i++) {
			YI[i] = interpolationUseEndValues(X, Y, XI[i]);
		}
		return YI;
	}

	public static double useInputNearest(double xi, double... xandy) {
		if (xandy.length < 3) {
			return Double.NaN;
		}
		int n = xandy.length / 2;
		double[] x = new double[n];
		double[] y = new double[n];
		for (int i = 0; i < n; i++) {
			x[i] = xandy[i * 2];
			y[i] = xandy[i * 2 + 1];
		}
		return useInputNearest(x, y, xi);
	}

	/**
	 * Picks the bracketing point whose x is closer; Math.round sends an exact midpoint to the
	 * upper point. With X = {0, 10} and Y = {1, 2}, XI = 4 gives fraction 0.4, rounds to 0 and
	 * returns 1; XI = 5 returns 2.
	 */
	public static double useInputNearest(double[] X, double[] Y, double XI) {
		if (XI <= X[0]) {
			return Y[0];
		} else if (XI >= X[X.length - 1]) {
			return Y[X.length - 1];
		} else {
			int j = 1;
			while (j < X.length && XI > X[j]) {
				j++;
			}
			return Y[j - 1 + (int) Math.round(((XI - X[j - 1]) / (X[j] - X[j - 1])))];
		}
	}

	public static double[] useInputNearest(double[] X, double[] Y, double[] XI) {
		double[] YI = new double[XI.length];
		for (int i = 0; i < YI.length; i++) {
			YI[i] = useInputNearest(X, Y, XI[i]);
		}
		return YI;
	}

	public static double useInputBelow(double xi, double... xandy) {
		if (xandy.length < 3) {
			return Double.NaN;
		}
		int n = xandy.length / 2;
		double[] x = new double[n];
		double[] y = new double[n];
		for (int i = 0; i < n; i++) {
			x[i] = xandy[i * 2];
			y[i] = xandy[i * 2 + 1];
		}
		return useInputBelow(x, y, xi);
	}

	/**
	 * The >= test leaves j at the first x greater than XI, so the result is the Y of the last x
	 * not above XI. With X = {0, 10, 20}, XI = 10 stops at j = 2 and returns Y[1], so an exact hit
	 * returns its own value.
	 */
	public static double useInputBelow(double[] X, double[] Y, double XI) {
		if (XI <= X[0]) {
			return Y[0];
		} else if (XI >= X[X.length - 1]) {
			return Y[X.length - 1];
		} else {
			int j = 0;
			while (j < X.length && XI >= X[j]) {
				j++;
			}
			return Y[j - 1];
		}
	}

	public static double[] useInputBelow(double[] X, double[] Y, double[] XI) {
		double[] YI = new double[XI.length];
		for (int i = 0; i < YI.length; i++) {
			YI[i] = useInputBelow(X, Y, XI[i]);
		}
		return YI;
	}

	public static double useInputAbove(double xi, double... xandy) {
		if (xandy.length < 3) {
			return Double.NaN;
		}
		int n = xandy.length / 2;
		double[] x = new double[n];
		double[] y = new double[n];
		for (int i = 0; i < n; i++) {
			x[i] = xandy[i * 2];
			y[i] = xandy[i * 2 + 1];
		}
		return useInputAbove(x, y, xi);
	}

	/**
	 * Returns the Y of the first x at or above XI: with X = {0, 10, 20}, XI = 10 returns Y[1] and
	 * XI = 11 returns Y[2].
	 */
	public static double useInputAbove(double[] X, double[] Y, double XI) {
		if (XI <= X[0]) {
			return Y[0];
		} else if (XI >= X[X.length - 1]) {
			return Y[X.length - 1];
		} else {
			int j = 1;
			while (j < X.length && XI > X[j]) {
				j++;
			}
			return Y[j];
		}
	}

	public static double[] useInputAbove(double[] X, double[] Y, double[] XI) {
		double[] YI = new double[XI.length];
		for (int i = 0; i < YI.length; i++) {
			YI[i] = useInputAbove(X, Y, XI[i]);
		}
		return YI;
	}

	/**
	 * Returns null for a name that is not in the table.
	 */
	public String get(String function) {
		return map.get(function);
	}

	/**
	 * Convert from decay Bq to mole: A*T/(ln2*N_A) (A: decays per second,
	 * T: half-life in seconds, N_A: Avogadro's number).
	 * 
	 * @param bq
	 *            The activity to convert.
	 * @param halflife_years
	 *            The half life in years.
	 * @return The corresponding amount in mole.
	 */
	public static double bq2Mole(double bq, double halflife_years) {
		// One becquerel is one nucleus decaying per second (s^-1).

		double n_a = 6.02214179E+23;

		// The half-life is turned from years into seconds with YEAR_IN_SECONDS before applying the
		// formula.
		return YEAR_IN_SECONDS * bq * halflife_years / (Math.log(2.0) * n_a);

	}

	/**
	 * Convert from mole to decay Bq: ln(2)*N/T (N: number of atoms,
	 * T: half-life in seconds).
	 * 
	 * @param mole
	 *            Amount in mole.
	 * @param halflife_years
	 *            The half life in years.
	 * @return The corresponding decay Bq.
	 */
	public static double mole2Bq(double mole, double halflife_years) {
		// One becquerel is one nucleus decaying per second (s^-1).

		double n_a = 6.02214179E+23;
		double halflife_seconds = halflife_years * YEAR_IN_SECONDS;
		double n_atoms = mole * n_a;
		return Math.log(2.0) * n_atoms / (halflife_seconds);

	}

	/**
	 * 180 degrees gives PI.
	 */
	public static double deg2rad(double angleInDegrees) {
		return Math.PI / 180 * angleInDegrees;
	}

	/**
	 * Step lookup over x,y pairs, held constant on each [x_i, x_{i+1}) interval. An x below the
	 * first x, or a single pair, gives the first y, and x at or past the last x gives the last y.
	 * n is the index of the last pair's x, so an odd trailing value is ignored. With pairs
	 * (0,5)(3,2)(5,8)(7,15), x = 4 falls in [3, 5) and returns 2.
	 */
	public static double lookup(double x, double... xandy) {
		if (xandy.length < 2) {
			return Double.NaN;
		} else if (xandy.length < 3) {
			return xandy[1];
		} else if (x < xandy[0]) {
			return xandy[1];
		}
		int n = (xandy.length / 2)*2-2;
		for (int i = 0; i < n; i = i + 2) {
			if (x >= xandy[i] && x < xandy[i+2]) {
				return xandy[i + 1];
			}
		}
		return xandy[n+1];
	}
	
	public static double daysOfYear(double year) {
		// The int cast truncates the year; the length is 365 or 366.
		return Year.of((int)year).length();
	}
	
	public static double daysOfMonth(double year, double month) {
		boolean leapYear = daysOfYear(year) > 365;
		
		// Month.of accepts only 1 to 12 and throws DateTimeException otherwise; the year decides
		// February's length.
		return Month.of((int)month).length(leapYear);
	}

	public static void main(String[] args) {
		System.out.println(Math.pow(0.5, 5.304989477e-315));
		// Prints 5, because -16 lies below the first x, 0.
		System.out.println(lookup(-16, 0, 5, 3, 2, 5, 8, 7, 15));
	}

}
