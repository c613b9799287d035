/*
 * Finds a zero of a scalar function with Brent's method, which mixes bisection, linear
 * interpolation and inverse quadratic interpolation. With one starting value, solve() first
 * searches outward with steps that grow geometrically until two points give function values of
 * opposite sign. With two starting values, they must already have opposite signs. The root ends up
 * in b and its function value in fval, read through getB and getFval. Tolerance, trace level and
 * start point are set before solve(). A tolerance defaulted by one call stays in place for later
 * calls.
 */
package se.belbezo.math.optim;

import se.belbezo.math.ode.SolverException;

public class Fzero {
	public static void main(String[] args) throws SolverException {
		
		Exempelfunktion foo = new Exempelfunktion();
		double b = 3.0;

		Fzero bar = new Fzero(foo, b);
		bar.setTrace(3);
		if (bar.solve() == 1) {
			System.out.println("");
			System.out.println("Resulting value is: " + bar.getB());
		}
	}
	
	/**
	 * Once solve() replaces a negative value with Math.ulp(1.0), about 2.22e-16, that value is
	 * kept for later calls.
	 */
	private double tolx = -1; // default, set in solve() when negative.
	/**
	 * Holds one starting guess or two bracket ends. The constructors and setters copy the array,
	 * so later changes by the caller have no effect.
	 */
	private double[] x;
	private double b;
	private double fval;
	private IFun fun;
	/**
	 * Above 0, disperr prints its messages; above 1, termination notes print; above 2, the full
	 * iteration table prints.
	 */
	private int trace = 1; // default
	private String message;
	
	public Fzero(IFun fun, double x) {
		this(fun, new double[] {x});
	}
	
	public Fzero(IFun fun, double[] x) {
		this.fun = fun;
		this.x = x.clone();
	}
	
	/**
	 * Based on Brent method
	 * @return exitflag  1 if function found zero.
	 * @throws SolverException
	 */
	public int solve() throws SolverException {
		double savea = 0;
		double savefa = 0;
		double saveb = 0;
		double savefb = 0;
		
		String header = "";
		int fcount = 0;
		// Stays 1 unless disperr returns -3 or -6, or the final magnitude test sets -5.
		int exitflag = 1;
		double c = 0, e = 0, m, s, d = 0, p, q, r, tol; 
		if(tolx < 0) { // tolx = eps
			tolx = Math.ulp(1.0);
		}
		// Only infinities are rejected here; a NaN starting value passes this check.
		for(int i = 0;i<x.length;i++) {
			if(Double.isInfinite(x[i])) {
				throw new SolverException("fzero", "Arg2NotFinite", "Input arguments must be finite.");
			}
		}
		double a, fa, fb;
		if(x.length != 2) {
			if(x.length != 1) {
				throw new SolverException("fzero", "LengthArg2", "Second argument must be of length 1 or 2.");
			}
			// Search algorithm to find an interval containing zero.
			if(trace>1) {
				System.out.println("");
				System.out.println(String.format("Search for an interval around %g containing a sign change:", x[0]));
				header = " Func-count    a          f(a)             b          f(b)        Procedure";
			}
			double fx = checkfun(fun.feval(x[0]));
			fcount = fcount + 1;
			if(fx == 0) {
				 b = x[0];
				 if(trace>1) {
					 System.out.println("Zero find terminated.");
				 }
				 fval = fx;
				 return exitflag;
			}
			else if (Double.isInfinite(fx)) {
				throw new SolverException("fzero","ValueAtInitGuessComplexOrNotFinite","Function value at starting guess must be finite and real.");
			}
			double dx; 
			// Example: x[0]=3 gives dx=0.06, so the first trial points after scaling by sqrt(2)
			// are 3±0.0849.
			if(x[0] != 0) {
				dx = x[0]/50;
			}
			else {
				dx = 1/50.0;
			}
			double twosqrt = Math.sqrt(2.0);
			a = x[0];
			fa = fx;
			b =  x[0];
			fb = fx;
			String procedure;
			if(trace > 2) {
				System.out.println(header);
				procedure = "initial interval";
				System.out.println(String.format("%5d   %13.6g %13.6g %13.6g %13.6g   %s", fcount, a, fa, b, fb, procedure));
			}
			// Compares positivity, so a value of exactly zero counts as non-positive when signs
			// are matched.
			while((fa>0) == (fb>0)) {
				dx = dx*twosqrt;
				a = x[0] - dx;
				fa = checkfun(fun.feval(a));
				fcount++;
				if(Double.isInfinite(fa) || Double.isNaN(fa) || Double.isInfinite(a)){
					exitflag = disperr(a,fa,trace);
					b = Double.NaN;
					fval = Double.NaN;
					return exitflag;
				}
				else if((fa>0) == (fb>0)) {
					// b is evaluated only when a failed to give a sign change, so each pass costs
					// one or two evaluations.
					b = x[0] + dx;
					fb = checkfun(fun.feval(b));
					if(Double.isInfinite(fb) || Double.isNaN(fb) || Double.isInfinite(b)){
						exitflag = disperr(b,fb,trace);
						b = Double.NaN;
						fval = Double.NaN;
						return exitflag;
					}
					fcount++;
					if(trace > 2) {
						procedure = "search";
						System.out.println(String.format("%5d   %13.6g %13.6g %13.6g %13.6g   %s", fcount, a, fa, b, fb, procedure));
					}
				}
				else {
					if(trace > 2) {
						procedure = "search";
						System.out.println(String.format("%5d   %13.6g %13.6g %13.6g %13.6g   %s", fcount, a, fa, b, fb, procedure));
					}
					break;
				}
			}
			// interval is found containing a and b
			if(trace > 2) {
				System.out.println("");
				System.out.println(String.format("Search for a zero in the interval [%g, %g]:", a, b));
			}
			// The bracket ends are kept for the final test, which compares the result against the
			// starting magnitudes.
			savea = a;
			savefa = fa;
			saveb = b;
			savefb = fb;
		}
		else {
			if(trace > 2) {
				System.out.println(""); // insert empty line
			}
			a = x[0];
			b = x[1];
			fa = checkfun(fun.feval(a));
			fb = checkfun(fun.feval(b));
			fcount+=2;
			savea = a;
			savefa = fa;
			saveb = b;
			savefb = fb;
			
			if(fa == 0) {
				// Sets b to the zero endpoint so that getB returns it; when fb is zero instead, b
				// already holds x[1].
				b = a;
				if(trace > 1) {
					System.out.println("Zero find terminated.");
				}
				fval = fa;
				return exitflag;
			}
			else if(fb == 0) {
				fval = fb;
				if(trace > 1) {
					System.out.println("Zero find terminated.");
				}
				return exitflag;
			}
			if((fa>0) == (fb>0)) {
				throw new SolverException("fzero", "ValuesAtEndPtsSameSign","The function values at the interval endpoints must differ in sign.");
			}
		}
		// Starting with fc equal to fb makes the first loop pass set c=a and d=e=b-a.
		double fc = fb; // set fc to fb
		String procedure = "initial";
		if(trace > 2) {
			System.out.println(String.format(" Func-count    x          f(x)             Procedure"));
		}
		while(fb != 0 && a != b) {
			// Keeps b and c on opposite sides of the root; when fb and fc agree in sign, c falls
			// back to the previous iterate a.
			if((fb > 0) == (fc > 0)) {
				c = a;
				fc = fa;
				d = b-a;
				e = d;
			}
			// Swaps so that b has the smallest |f|. After the swap a holds the old b and equals c,
			// which forces a linear step next.
			if(Math.abs(fc) < Math.abs(fb)) {
				a = b;
				b = c;
				c = a;
				fa = fb;
				fb = fc;
				fc = fa;
			}
			m = .5*(c-b);
			// Example: tolx=2.22e-16 and b=3 give tol=1.33e-15; for |b|<1, the tolerance is
			// absolute.
			tol = 2*tolx*Math.max(Math.abs(b),1);
			if(Math.abs(m) <= tol || fb == 0) {
				break;
			}
			if(trace > 2) {
				System.out.println(String.format("%5d   %13.6g %13.6g        %s",fcount , b, fb, procedure));
			}
			// Falls back to bisection when the step before last was below tol, or when the last
			// step did not reduce |f|.
			if(Math.abs(e) < tol || (Math.abs(fa) <= Math.abs(fb))) {
				d = m;
				e = m;
				procedure = "bisection";
			}
			else {
				s = (fb/fa);
				// a equal to c means only two distinct points are known, so the secant step is
				// used.
				if(a == c) {
					// linear interpolation
					p = 2*m*s;
					q = 1-s;
				}
				else {
					// inverse quadratic interpolation
					q = fa/fc;
					r = fb/fc;
					p = s*(2*m*q*(q-r)-(b-a)*(r-1));
					q = (q-1)*(r-1)*(s-1);
				}
				// Normalises the signs so that p is non-negative and q carries the sign; the
				// proposed step is p/q.
				if(p > 0) {
					q = -q;
				}
				else {
					p = -p;
				}
				// is interpolation acceptable?
				if((2*p < 3*m*q - Math.abs(tol*q)) && (p < Math.abs(0.5*e*q))) {
					e = d;
					d = p/q;
					procedure = "interpolation";
				}
				else {
					d = m;
					e = m;
					procedure = "bisection";
				}
			}
			a = b;
			fa = fb;
			// A step smaller than tol is replaced by exactly tol toward c, so b always moves.
			if(Math.abs(d) > tol) {
				b = b + d;
			}
			else if(b > c) {
				b = b - tol;
			}
			else {
				b = b+tol;
			}
			fb = checkfun(fun.feval(b));
			fcount++;
		}
		fval = fb;
		if(trace > 2) {
			System.out.println(String.format("%5d   %13.6g %13.6g        %s",fcount , b, fb, procedure));
		}
		// Test reason for exiting
		if(Math.abs(fval) <= Math.max(Math.abs(savefa),Math.abs(savefb))) {
			if(trace > 1) {
				System.out.println(String.format("Zero found in the interval [%g, %g]", savea, saveb));
			}
		}
		else {
			exitflag = -5;
			if(trace > 1) {
			System.out.println(String.format("Current point x may be near a singular point. The interval [%g, %g] \nreduced to the requested tolerance and the function changes sign in the interval,\nbut f(x) increased in magnitude as the interval reduced.", savea, saveb));
			}
		}
		
		return exitflag;
	}
	
	/**
	 * Returns -3 for an infinite or NaN value and -6 for an infinite point, storing the text for
	 * getMessage. Any other input throws.
	 */
	private int disperr(double y, double fy, int trace) throws SolverException { 
		// Reports why the interval search stopped and returns the exit flag.
		int exitflag;
		if(Double.isInfinite(fy)) {
			exitflag = -3;
			message = String.format("Exiting fzero: aborting search for an interval containing a sign change\n    because NaN or Inf function value encountered during search.\n(Function value at %g is %g.)\nCheck function or try again with a different starting value.",y,fy);
			if(trace > 0) {
				System.out.println(message);
			}
		}
		else if(Double.isNaN(fy)) {
			exitflag = -3;
			message = String.format("Exiting fzero: aborting search for an interval containing a sign change\n    because complex function value encountered during search.\n(Function value at %g is %g.)\nCheck function or try again with a different starting value.",y,fy);
			if(trace > 0) {
				System.out.println(message);
			}
		}
		else if(Double.isInfinite(y)) {
			exitflag = -6;
			message = String.format("Exiting fzero: aborting search for an interval containing a sign change\n    because no sign change is detected during search.\nFunction may not have a root.");
			if(trace > 0) {
				System.out.println(message);
			}
		}
		else {
			throw new SolverException("fzero", "disperr:InvalidArg", "DISPERR (in FZERO) called with invalid argument.");
		}
		return exitflag;
	}
	
	/**
	 * NaN throws here, but infinities pass through unchanged, so callers test for them separately.
	 */
	private double checkfun(double f) throws SolverException {
		if(Double.valueOf(f).isNaN()) {
			throw new SolverException("fzero","checkfun:NaNFval","User function returned NaN when evaluated;\n FMINSEARCH cannot continue.");
		}
		return f;
	}

	public double getTolX() {
		return tolx;
	}

	public void setTolX(double tolx) {
		this.tolx = tolx;
	}

	public double[] getX() {
		return x.clone();
	}

	public void setX(double[] x) {
		this.x = x.clone();
	}
	
	public void setX(double x) {
		this.x = new double[] {x};
	}

	public double getB() {
		return b;
	}

	public double getFval() {
		return fval;
	}

	public IFun getFun() {
		return fun;
	}

	public void setFun(IFun fun) {
		this.fun = fun;
	}

	public void setTrace(int trace) {
		this.trace = trace;
	}
	
	public String getMessage() {
		return message;
	}

}
