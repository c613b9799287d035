package se.belbezo.math.optim;

import Jama.Matrix;

import java.util.Arrays;

import se.belbezo.math.linalg.MatrixUtil;
import se.belbezo.math.ode.SolverException;

/**
 * Minimises the sum of squares of fun(x) by Levenberg-Marquardt, using a forward-difference
 * Jacobian.
 */
public class LevenbergMarquardt {	
	private double[] x0;
	private double[] XOUT;
	private final IFunVec fun;
	
	private int iter=0;
	
	private String msg="";
	int verbosity = 2; // default verbosity.
	
	private int EXITFLAG = 0; // Exit flag indicating why the algorithm stopped.
	
	boolean haveoutputfcn = false;
	boolean haveplotfcn = false;
	
	String formatStrFirstIter = " %5.0f       %5.0f   %13.6g    %12.3g %12.6g\n"; 
	String formatstr = " %5.0f       %5.0f   %13.6g    %12.3g %12.6g   %12.6g\n";
	
	private final double tolX = 1e-6; // Termination tolerance on x closeness to zero. Scalar. default 1.e-6
    private final double tolFun = 1e-6; // Termination tolerance on function value closeness to zero. Scalar. default 1.e-6
    private final double DiffMinChange = 1e-8; // Minimum change in variables for finite difference derivatives. Scalar. default 1.e-8
    private final double DiffMaxChange = 1e-1; //Maximum change in variables for finite difference derivatives. Scalar. default 1.e-1
    private double lambda = 0.01; // Initial Levenberg-Marquardt lambda parameter. Scalar. (Default value = 0.01)
    double[] typicalx = null; // Typical x values. Scalar. (Default value = ones(length(x0),1)).
    double[][] JAC = null; // Jacobian matrix.
    
    /**
     * sqrtEps scales the finite-difference step and the step-size convergence test.
     */
    double eps = Math.ulp(1.0);
    double sqrtEps = Math.sqrt(eps);
    
    
	/**
	 * Attempt to solve system of equations F(x) = 0 in a least-squares sense.
	 * @return
	 * @throws SolverException
	 */
	public int solve() throws SolverException {
		
		int i; 
		
		int nVar = x0.length;
		// finitedifferences perturbs XOUT in place, so it must hold the current point before every
		// Jacobian.
		XOUT = x0.clone(); // Best point (so far) x.
		
		typicalx = new double[nVar]; // Typical x values. Scalar. (Default value = ones(length(x0),1)).
		Arrays.fill(typicalx, 1.0);
		
		// For example, 2 variables allow 400 evaluations. Each Jacobian costs nVar of them.
		int maxFunEvals = 200 * nVar; // Max number of function evaluations allowed.
		int maxIter = 400; // Max number of iterations allowed.
		double [] costFun; // Objective function values
		double sumSq; // Objective function value at iteration i.
		int nfun; // Number of functions in Array
		int numFunEvals; // Number of function evaluations.
		double[][] AugJac;
		double[] AugRes;
		double[] step;
		boolean successfulStep;
		boolean done;
		double relFactor;
		double[] gradF;
		double[] trialX;
		double[] trialCostFun;
		double trialSumSq;
		
		double tolOpt;
        double sqrtlambda;
		
		costFun = fun.feval(x0);
		nfun = costFun.length;
		numFunEvals = 1;
		sumSq = 0;
		for(i = 0; i<nfun;i++) {
			sumSq = sumSq + (costFun[i]*costFun[i]);
		}
		successfulStep = true;
		JAC = finitedifferences(costFun);
		numFunEvals = numFunEvals + nVar;

		// gradF = J^T F, the gradient of half the sum of squares.
		gradF = new Matrix(JAC).transpose().times(new Matrix(costFun,nfun)).getColumnPackedCopy();
		
		// The floor at sqrtEps keeps the gradient test from needing a zero gradient when the
		// starting gradient is tiny.
		relFactor = Math.max(MatrixUtil.normInf(gradF), sqrtEps);
		
		tolOpt = 1e-10; // 1e-4 times tolFun
		
		if (verbosity > 1) {
			// User-friendly iteration display
			System.out.println("\n                                        First-Order                    Norm of ");
			System.out.println(" Iteration  Func-count    Residual       optimality      Lambda           step");
			System.out.printf(formatStrFirstIter,(double) iter, (double) numFunEvals, (double) sumSq, MatrixUtil.norm(gradF), (double) lambda);
		}
		
		done = false;
		if (MatrixUtil.normInf(gradF) < tolOpt * relFactor) {
			msg =  "Optimization terminated: the first-order optimality measure is less than 1e-4 times options.TolFun.";
			done = true;
			EXITFLAG = 1;
		}
		else {
			iter = iter + 1;
			EXITFLAG = 0;
			msg = "";
		}
		
		// This is the augmented system [J; sqrt(lambda) I] step = [-F; 0]. Its least-squares
		// solution gives (J^T J + lambda I) step = -J^T F.
		AugJac = new double[nVar+nfun][nVar];
		AugRes = new double[nVar+nfun];
		while (!done) {
			sqrtlambda = Math.sqrt(lambda);
			
			// Levenberg-Marquardt iteration
			if(successfulStep) {
				// Set up the Jacobian and residual vector
				for(i = 0;i<nfun; i++) {
					for(int j = 0;j<nVar; j++) {
						AugJac[i][j] = JAC[i][j];
					}
					AugRes[i] = -costFun[i];
				}
				for(i = 0;i<nVar; i++) {
					int nfuni = nfun+i;
					AugJac[nfuni][i] = sqrtlambda;
				}
			}
			else {
				for(i = 0;i<nVar; i++) {
					int nfuni = nfun+i;
					AugJac[nfuni][i] = sqrtlambda;
				}
			}
			// The last nVar entries of AugRes stay zero.
			// Get the search direction
			step = new Matrix(AugJac).solve(new Matrix(AugRes, nVar+nfun)).getColumnPackedCopy();
			trialX = new double[nVar];
			for(i = 0; i<nVar; i++) {
				trialX[i] = XOUT[i] + step[i];
			}
			
			trialCostFun = fun.feval(trialX);
			numFunEvals = numFunEvals + 1;
			trialSumSq = 0;
			for(i = 0;i<nfun;i++) {
				trialSumSq = trialSumSq + trialCostFun[i]*trialCostFun[i];
			}
			
			// Only a strict decrease in the sum of squares is accepted.
			if(trialSumSq < sumSq) {
				// Successful iteration, update the Jacobian and gradient.
				costFun = trialCostFun.clone();
				XOUT = trialX.clone();
				// lambda shrinks only after two successes in a row, and never below eps.
				if(successfulStep) {
					lambda = Math.max(0.1*lambda, eps); // Make lambda smaller
				}
				JAC = finitedifferences(costFun);

				numFunEvals = numFunEvals + nVar;
				successfulStep = true;
				
				gradF = new Matrix(JAC).transpose().times(new Matrix(costFun, nfun)).getColumnPackedCopy();			
				
				if (verbosity > 1) {
					System.out.printf(formatstr ,(double) iter, (double) numFunEvals, (double) trialSumSq, MatrixUtil.norm(gradF), (double) lambda, MatrixUtil.norm(step));
				}
				
				done = testConvergence(gradF, tolOpt, relFactor, trialSumSq, step, sumSq, numFunEvals, maxFunEvals, maxIter);
				
				// This update comes after the test, which compares the trial value with the
				// previous sum.
				sumSq = trialSumSq;
			} else {
				// Unsuccessful iteration
				lambda = 10*lambda; // Make lambda bigger
				successfulStep = false;
				if(lambda>1e16) { // failure if lambda grows too large
					msg = "Optimization terminated: no further progress can be made.\nCannot generate point that reduces the sum of squares.\nProblem may be ill-conditioned.";
					done = true;
					EXITFLAG = -3;
				}
				else {
					// Check whether evaluation count has been exceeded
					if(numFunEvals > maxFunEvals) {
						msg = "Maximum number of function evaluations exceeded;\n increase options.MaxFunEvals";
						done = true;
						EXITFLAG = 0;
					}
				}
			}
		}
		return EXITFLAG;
	}
	
	/**
	 * Checks in order: gradient (1), step length (4), relative change in sum of squares (3), then
	 * evaluation and iteration limits (0). If none holds, iter advances.
	 */
	private boolean testConvergence(double[] gradF, double tolOpt, double relFactor, double trialSumSq, double[] step, double sumSq, int numFunEvals, int maxFunEvals, int maxIter) {
		// Test convergence
		boolean done = false;
		if (MatrixUtil.normInf(gradF) < tolOpt * relFactor) {
			msg = "Optimization terminated: the first-order optimality measure is less than 1e-4 times options.TolFun.";
			done = true;
			EXITFLAG = 1;
		}
		else {
			// For example, with |x| = 1 the threshold is about 1e-6.
			if (MatrixUtil.norm(step) < tolX*(sqrtEps + MatrixUtil.norm(XOUT))) {
				msg =  "Optimization terminated: the magnitude of the search direction is less than options.TolX"; // less than 1e-6 times (eps sqrt() + norm(x)))
				done = true;
				EXITFLAG = 4;
			}
			else {
				if (Math.abs(trialSumSq - sumSq) <= tolFun*sumSq) {
					msg =  "Optimization terminated: the relative change in the sum-of-squares of the functions is less than options.TolFun";
					done = true;
					EXITFLAG = 3;
				}
				else { 					
					// Check whether evaluation count has been exceeded
					if(numFunEvals > maxFunEvals) {
						msg = "Maximum number of function evaluations exceeded;\n increase options.MaxFunEvals";
						done = true;
						EXITFLAG = 0;
					}
					else {
						if(iter > maxIter) {
							msg = "Maximum number of iterations exceeded;\n increase options.MaxIter";
							done = true;
							EXITFLAG = 0;
						}
						else {
							iter = iter + 1;
							EXITFLAG = 0;
							msg = "";
						}
					}	
				}	
			}
		}
		return done;
	}
	/**
	 * Calculate gradient
	 * Write gradf as an (NumberOfFunctions by length(x)) matrix
	 * @param fCurrent System of equations with zero index.
	 * @return gradf - (NumberOfFunctions by length(x)) matrix of the gradient.
	 */
	private double[][] finitedifferences(double[] fCurrent) {
		
		int numberOfFunctions = fCurrent.length;
		int numberOfVariables = XOUT.length;
		
		double[] CHG = new double[numberOfVariables];
		int i;
		for(i = 0;i<numberOfVariables;i++) {
			// The step is sqrtEps times the larger of |x| and its typical value, signed like x
			// (positive at zero), then clamped to the range 1e-8 to 1e-1. For example, x = -5
			// gives about -7.45e-8.
			CHG[i] = sqrtEps*nonzerosign(XOUT[i])*Math.max(Math.abs(XOUT[i]),Math.abs(typicalx[i]));
			CHG[i] = nonzerosign(CHG[i])*Math.min(Math.max(Math.abs(CHG[i]), DiffMinChange), DiffMaxChange);
		}		
		
		double[][] gradf = new double[numberOfFunctions][numberOfVariables];		
		double xCElementOrig;		
	    double[] fplus;		
		for(int gcnt = 0; gcnt <numberOfVariables; gcnt++) {			
			xCElementOrig = XOUT[gcnt];			
			XOUT[gcnt] = xCElementOrig + CHG[gcnt];			
		    fplus = fun.feval(XOUT);			
			for (i = 0;i<numberOfFunctions;i++){				
				gradf[i][gcnt] = (fplus[i] - fCurrent[i])/CHG[gcnt];			
			}			
			// Restoring the element leaves XOUT unchanged on return.
			XOUT[gcnt] = xCElementOrig;			
		}		
		return gradf;				
	}
	
	/**
	 * Sign of x, with 1 returned when x is zero.
	 * @param x
	 * @return
	 */
	private double nonzerosign(double x) {
		double sign = Math.signum(x);
		if(sign == 0) sign = 1;
		return sign;
	}
	
	public LevenbergMarquardt(IFunVec fun, double x0) {
		this(fun, new double[] {x0});
	}
	
	public LevenbergMarquardt(IFunVec fun, double[] x0) {
		this.fun = fun;
		this.x0 = x0.clone();
	}
	
	public void setX0(double[] x0) {
		this.x0 = x0.clone();
	}
	
	public void setX0(double x0) {
		setX0(new double[] { x0 }); 
	}
	
	public IFunVec getFun() { return this.fun; }
	public double[] getX() { return this.XOUT.clone(); }
	
	public String getMessage() { 
		return msg; 
	}

	/**
	 * solve() itself sets only 1, 0, 3, 4 and -3.
	 */
	public String getExitMessage() {
		switch (EXITFLAG) {
		case 1:
			return "Converged to a solution X.";
		case 0:
			return "Maximum number of function evaluations or of iterations reached.";
		case -1:
			return "Algorithm terminated by the output function.";
		case -2:
			return "Bounds are inconsistent.";
		case 2:
			return "Change in X smaller than the specified tolerance.";
		case 3:
			return "Change in the residual smaller than the specified tolerance.";
		case 4:
			return "Magnitude search direction smaller than the specified tolerance.";
		case -4:
			return "Line search cannot sufficiently decrease the residual along the current search direction.";
		default:
			return "";
		}
	}
	public static void main(String args[]) throws SolverException {

		class F implements IFunVec {
			@Override
			public double[] feval(double[] x) {
				double c = -1;
				double[] F1 = new double[2];
				F1[0] =  2*x[0] - x[1] - Math.exp(c*x[0]);
				F1[1] = -x[0] + 2*x[1] - Math.exp(c*x[1]);
				return F1;
			}
			@Override
			public double[] feval(double x) {
				return null;
			}	
		}
		IFunVec foo = new F();
		LevenbergMarquardt apa = new LevenbergMarquardt(foo, new double[] {-5,-5});
		apa.solve();
		System.out.println(apa.getExitMessage());
		System.out.println(apa.getMessage());
		System.out.println("x1=" + apa.getX()[0] + " x2="+apa.getX()[1]);
	}
}
