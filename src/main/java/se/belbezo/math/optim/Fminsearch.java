/*
 * Minimizes a scalar function of n variables with the Nelder-Mead simplex method, honouring
 * optional lower and upper bounds by searching in transformed, unbounded coordinates that
 * xtransform maps back before every evaluation. prepareSolve fills default options, converts x0
 * into those coordinates, and builds and sorts an initial simplex of n+1 vertices. Each
 * solveIteration call either reports that a limit or the tolerances are met, or replaces or
 * shrinks vertices and re-sorts them so the best stays first. finalizeSolve maps the best vertex
 * back and records the result, count and message fields. The simplex arrays and counters are
 * shared by all three, so they must run in that order; solve does exactly this.
 */
package se.belbezo.math.optim;

import java.util.Arrays;
import java.util.Comparator;

import se.belbezo.math.ode.SolverException;
import se.belbezo.math.ode.solvers.message.ISolverMessage;

public class Fminsearch {
	
	/**
	 * Starts the sample function at -1.2, prints a table row per step, and prints the point only
	 * when solve reports convergence.
	 */
	public static void main(String[] args) throws SolverException{
        IFun foo = new Exempelfunktion();
        
		Fminsearch apa = new Fminsearch(foo, -1.2);
		apa.setPrnt(3);
		apa.setTolX(0.0001);
        if(apa.solve() == 1){
        	System.out.println("x=" + apa.getX()[0] + " => f(x)=" + Math.sin(apa.getX()[0]));
        }
	}
	
	/* Used property names */
	private int maxiter = -1;
	/**
	 * A negative limit, here or in maxiter, makes prepareSolve write 200 times the number of
	 * variables into the field.
	 */
	private int maxfun = -1;
	
	/* Output values */
	private int iterations = 0;
	/**
	 * These result fields are only filled by finalizeSolve; live progress is in itercount and
	 * func_evals.
	 */
	private int funcCount = 0;
	private String algorithm = "";
	private String message = "";
	
	/**
	 * A negative tolerance makes prepareSolve store 1e-4 in its place.
	 */
	private double tolx = -1;
	private double tolf = -1;
	
	/* Used input parameters */
	private double[] x0;
	/**
	 * During solving this holds the last trial point in transformed coordinates; finalizeSolve
	 * replaces it with the best point in original coordinates.
	 */
	private double[] x;
	private double[] lb;
	private double[] ub;
	/**
	 * Per variable, 1 for a finite lower bound plus 2 for a finite upper bound, so 0 means
	 * unbounded and 3 means bounded on both sides.
	 */
	private int[] boundClass;
	
	private double fval;
	
	private IFun fun;
	
	/* Log option */
	private int prnt = 1;
	
	/* Problem variables */
	private int n;
	
	/**
	 * n rows by n+1 columns, each column one vertex in transformed coordinates, kept sorted so
	 * column 0 has the lowest value in fv and column n the highest.
	 */
	private double[][] v;
	private double[] fv;
	/**
	 * Reflection, expansion, contraction and shrink coefficients follow, set to 1, 2, 0.5 and 0.5
	 * in prepareSolve.
	 */
	private int rho;
	private int chi;
	private double psi;
	private double sigma;
	private int func_evals;
	private int itercount;
	private String how;
	/**
	 * Sorting permutation from indexx, with tmp as the scratch copy used while reordering v and
	 * fv.
	 */
	private int[] ind;
	private double[] tmp;
	
	public Fminsearch( IFun fun, double x0){
		this( fun, new double[]{ x0});
	}
	
	/**
	 * No finite bounds: lower is filled with negative infinity here and upper with positive
	 * infinity by the next constructor.
	 */
	public Fminsearch( IFun fun, double[] x0){
		this( fun, x0, getFilledVector( x0.length, Double.NEGATIVE_INFINITY));
	}
	
	/**
	 * A null lower bound means unbounded below; the upper bound is always positive infinity.
	 */
	public Fminsearch( IFun fun, double[] x0, double[] lb){
		this( fun, x0, lb == null ? getFilledVector( x0.length, Double.NEGATIVE_INFINITY) : lb, getFilledVector( x0.length, Double.POSITIVE_INFINITY));
	}
	
	/**
	 * lb and ub must be non-null and as long as x0, since prepareSolve and xtransform index them
	 * per variable; all three are cloned so later changes by the caller do not reach the solver.
	 */
	public Fminsearch( IFun fun, double[] x0, double[] lb, double[] ub){
		this.fun = fun;
		this.x0 = x0.clone();
		this.lb = lb.clone();
		this.ub = ub.clone();
	}

	
	private static double[] getFilledVector( int length, double value){
		double[] vector = new double[ length];
		Arrays.fill( vector, value);
		return vector;
	}
	
	/**
	 * Returns 1 when both tolerances were met and 0 when the evaluation or iteration limit stopped
	 * the search.
	 */
	public int solve() throws SolverException{
		prepareSolve();
		while( !solveIteration()){}
		return finalizeSolve();
	}
	
	
	/**
	 * Defaults are written into the option fields themselves, so a later run keeps them, including
	 * limits sized for the earlier x0 length.
	 */
	public void prepareSolve() throws SolverException{
		
		iterations = 0; 
		funcCount = 0;
		
		algorithm = "";
		message = "";
		
	    String header = " Iteration   Func-count     min f(x)         Procedure";
	    
	    // Parameters subject to change
	    n = x0.length;
	    
	    // Check parameters
	    
	    // Check TolX
	    if ( tolx < 0){
	    	tolx = 1e-4;
	    }
	    
	    // Check TolFun
	    if( tolf < 0){
	    	tolf = 1E-4;
		}
	    
	    // Check MaxIter
	    if ( maxiter < 0){
	    	maxiter = 200*n;
	    }
	    
	    // Check MaxFunEvals
	    if( maxfun < 0){
	    	maxfun = 200*n;
	    }
	    
	    // classify the variables, and map them to unbounded values
	    boundClass = new int[n];
	    for(int i = 0; i < n; i++){ 
	    	boundClass[i] = (Double.isInfinite(lb[i]) ? 0 : 1) + (Double.isInfinite(ub[i]) ? 0 : 2);
	    }

	    // Example for bounds 0 and 10 with x0 of 5: the scaled value is 0, stored as 2π plus
	    // asin(0), and xtransform gives (sin(2π)+1)/2·10 = 5. For a lower bound of 2 and x0 of 6,
	    // sqrt(4) = 2 maps back to 2 + 2² = 6.
	    x = x0.clone();
	    for( int i = 0; i < n; i++){
	    	switch( boundClass[i]){
	    	case 1: // Lower bound only 
	    		// Zero maps back to exactly the lower bound, so a start on or below it is pulled
	    		// onto the bound.
	    		if(x0[i] <= lb[i]){
	        	  // Too small. Start at 0.
	        	  x[i] = 0;
		        }else{ 
		        	// An interior point
		        	x[i] = Math.sqrt(x0[i] - lb[i]);
		        }
	    		break;
	    	case 2: // Upper bound only
	    		if(x0[i] >= ub[i]){ 
		          // Too large. Start at 0.
		          x[i] = 0;
		        }else{
		          // An interior point
		          x[i] = Math.sqrt(ub[i] - x0[i]);
		        }
	    		break;
	    	case 3: //Lower and upper bounds 
	    		if(x0[i] <= lb[i]){
	    			// sin(-π/2) is -1, which xtransform maps exactly to lb; π/2 likewise maps to
	    			// ub.
	    			x[i] = -Math.PI/2;
	    		}else if(x0[i] >= ub[i]){
	    			x[i] = Math.PI/2;
	    		}else{
	    			x[i] = 2*(x0[i] - lb[i])/(ub[i]-lb[i]) - 1;
	    			// shift by 2*pi to avoid problems at zero in fminsearch otherwise, the initial simplex is vanishingly small
	    			x[i] = 2*Math.PI + Math.asin(Math.max(-1,Math.min(1,x[i])));
	    		}
	    		break;
	    	default:
	    		// Shouldn't happen
	    		break;
	    	}
	    }
	    
	    // The parameters for Nelder-Mead
	    rho = 1;
	    chi = 2; 
	    psi = 0.5; 
	    sigma = 0.5;
	    
	    // Unperturbed start point; x is reused below as the buffer for each trial point.
	    double[] xin = x.clone();
	    
	    // Naming is in line with Mathworks naming
	    v = new double[n][n+1];
	    fv = new double[n+1];
	    Arrays.fill( fv, 0.0);
	    
	    // Column 0 of the simplex is the start point.
	    for( int i = 0; i < n; i++){
	    	Arrays.fill( v[ i], 0.0);
	    	v[i][0] = xin[i];
	    }
	    
	    // x already holds this point, and checkfun quotes the field x in its NaN message, which is
	    // why x is assigned before each later evaluation.
	    fv[ 0] = checkfun( fun.feval( xtransform( x)));
	    func_evals = 1;
	    itercount = 0;
	    how = "";
	    if (prnt == 3) {
	    	System.out.println("");
	    	System.out.println( header);
	    	System.out.println(String.format(" %5d        %5d     %12.6g         %s",itercount, func_evals, fv[0], how));
	    }else if (prnt == 4) {
	    	// display.m contains the else part for this case, so add later
	    }

	    // Example: a coordinate of 2 becomes 2.1 and a coordinate of 0 becomes 0.00025, since 5%
	    // of zero would not move it.
	    double usual_delta = 0.05;          // 5 percent deltas for non-zero terms
	    double zero_term_delta = 0.00025;   // Even smaller delta for zero elements of x
	    
	    for( int j = 0; j < n; j++){
	    	// Vertex j+1 differs from the start in coordinate j only.
	    	double[] y = xin.clone();
	    	if(y[j] != 0){
	    		y[j] = (1+usual_delta)*y[j];
	    	}else{
	    		y[j] = zero_term_delta;
	    	}
	    	for( int i = 0; i < n; i++){
	    		v[ i][ j+1] = y[ i];
	    		x = y.clone();
	    		double f = checkfun( fun.feval( xtransform( x)));
	    		fv[ j+1] = f;
	    	}
	    }

	    // sort so the best vertex is first
	    ind = indexx( fv);
	    for( int i = 0; i < n; i++){
	    	tmp = v[ i].clone();
	    	for( int j = 0; j < n+1; j++){
	    		v[ i][ j] = tmp[ ind[ j]];
	    	}
	    }
	    tmp = fv.clone();
	    for( int j = 0; j < n+1; j++){
	    	fv[ j] = tmp[ ind[ j]];
	    }
	    
	    how = "initial simplex";
	    itercount = itercount + 1;
	    func_evals = func_evals + n + 1;
	    if (prnt == 3) {
	    	System.out.println(String.format(" %5d        %5d     %12.6g         %s",itercount, func_evals, fv[0], how));
	    }	
	    else if (prnt == 4) {
	    	// Handled in display.m in matlab, so update later
	    }
	}
	
	/**
	 * Performs one simplex step and returns false, or returns true without changing the simplex
	 * once a limit or both tolerances are met.
	 */
	public boolean solveIteration() throws SolverException{
		// Try .. catch statement to mimic FevalException 
		// TODO find out if this is how Matlab handles errors during iterations, and how to continue in case it is possible to do so
		try {
			    //  Iterate until the diameter of the simplex is less than tolX
			    //  AND the function values differ from the min by less than tolFun,
			    //  or the max function evaluations are exceeded. (Cannot use OR instead of
			    //  AND as the simplex could be degenerate.)
			    
				if( func_evals >= maxfun ||
			    		itercount > maxiter){
					// Limits are checked before any work so no evaluation happens past them.
					return true;
				}
				
			    // Largest gap between the best value and any other vertex value; example fv {1.0,
			    // 1.00005, 1.00008} gives 0.00008, under the default 1e-4.
			    double lhs = Double.NEGATIVE_INFINITY;
			    for( int i = 1; i < n+1; i++){
			    	lhs = Math.max( lhs, Math.abs( fv[ 0] - fv[ i]));
			    }
		
			    // The ulp floor keeps the test reachable when fv[0] is so large that tolf is below
			    // its spacing.
			    if(lhs <= Math.max( tolf, 10* Math.ulp( fv[ 0]))){
			    	
			    	// Coordinate test runs only after the value test passes; it takes the largest
			    	// coordinate difference between adjacent columns and scales the ulp floor by
			    	// the largest coordinate of the best vertex.
			    	lhs = Double.NEGATIVE_INFINITY;
			    	
			    	double maxv1 = lhs;
			    	for( int i = 0; i < n; i++){
			    		for( int j = 0; j < n; j++){
			    			lhs = Math.max( lhs, Math.abs( v[ i][ j+1] - v[ i][ j]));
			    		}
			    		maxv1 = Math.max( maxv1, v[i][0]);
			    	}
			    	if(lhs <= Math.max( tolx, 10* Math.ulp( maxv1))){
						return true;
			    	}
			    }

			    //  Compute the reflection point

			    //  xbar = average of the n (NOT n+1) best points
			    double[] xbar = new double[n];
			    // With rho 1 the reflection is 2·xbar minus the worst vertex; for n = 1 with
			    // vertices 0 and 1, xbar is 0 and xr is -1.
			    double[] xr = new double[n];
			    for( int i = 0; i < n; i++){
			    	xbar[i] = 0;
			    	for( int j = 0; j < n; j++){
			    		xbar[i] += v[i][j];
			    	}
			    	xbar[i] /= n;
			    	xr[i] = (1 + rho)*xbar[i] - rho*v[i][n];
			    }
		
			    x = xr.clone(); double fxr = checkfun( fun.feval( xtransform( x)));
			    func_evals = func_evals+1;
		
			    // New best: try going twice as far, xe = 3·xbar - 2·worst, which gives -2 in the
			    // example above.
			    if( fxr < fv[ 0]){
			    	//  Calculate the expansion point
			        double[] xe = new double[n];
			        for( int i = 0; i < n; i++){
			        	xe[i] = (1 + rho*chi)*xbar[i] - rho*chi*v[i][n];
			        }
				    x = xe.clone(); double fxe = checkfun( fun.feval( xtransform( x)));
				    func_evals = func_evals+1;
		    	    
				    // Keep whichever of the expansion and reflection point has the lower value.
				    if( fxe < fxr){
				       for( int i = 0; i < n; i++){
				    	   v[i][n] = xe[i];
				       }
				       fv[n] = fxe;
				       how = "expand";
				    }else{
				       for( int i = 0; i < n; i++){
				    	   v[i][n] = xr[i];
				       }
				       fv[n] = fxr;
				       how = "reflect";
				    }
			    }else if( fxr < fv[n-1]){ 
			       for( int i = 0; i < n; i++){
			    	   v[i][n] = xr[i]; 
			       }
			       fv[n] = fxr;
			       how = "reflect";
			      
			    }else{
			       	
			    	// Perform contraction
			    	// If we arrive here fxr >= fv[n-1]

			    	boolean shrink = false;
			    	
			    	// Reflection beats only the worst vertex: contract outside to 1.5·xbar -
			    	// 0.5·worst, -0.5 in the example, and accept it if not worse than the
			    	// reflection.
			    	if(fxr < fv[n]){
			    		// Perform an outside contraction
			    		double[] xc = new double[n];
			    		for( int i = 0; i < n; i++){
			    			xc[i] = (1 + psi*rho)*xbar[i] - psi*rho*v[i][n];
			    		}
			    		x = xc.clone(); double fxc = checkfun( fun.feval( xtransform( x)));
			    		func_evals++;
			    			 
			    		if(fxc <= fxr){
			    			for( int i = 0; i < n; i++){
			    				v[i][n] = xc[i];
			    			}
			    			fv[n] = fxc;
			    			how = "contract outside";
			    		}else{
			    			// perform a shrink
			    			shrink = true;
			    			how = "shrink";
			    		}
			         }else{
			            	
			            	// Perform an inside contraction
			            	double[] xcc = new double[n];
			            	// Reflection is no better than the worst vertex: contract inside to
			            	// the midpoint of xbar and the worst vertex, 0.5 in the example, and
			            	// accept it if not worse than that vertex.
			            	for( int i = 0; i < n; i++){
			            		xcc[i] = (1 - psi)*xbar[i] + psi*v[i][n];
			            	}
			            	x = xcc.clone(); double fxcc = checkfun( fun.feval( xtransform( x)));
			            	func_evals++;

			            	if(fxcc <= fv[n]){
			            		for( int i = 0; i < n; i++){
			            			v[i][n] = xcc[i];
			            		}
			            		fv[n] = fxcc;
			            		how = "contract inside";
			            	}else{
			            		// perform a shrink
			            		shrink = true;
			            		how = "shrink";
			            	}
			         }
			         
			        // Perform a shrink
			         if(shrink){
			        	 // Moves every vertex except the best halfway toward it, for example 1
			        	 // toward 0 becomes 0.5, writing each new vertex into x before evaluating
			        	 // it.
			        	 for( int j = 1; j < n+1; j++){
			        		 for( int i = 0; i < n; i++){
			        			 x[i] = v[i][j] = v[i][0] + sigma*(v[i][j] - v[i][ 0]);
			        		 }
			        		 fv[j] = checkfun( fun.feval( xtransform( x)));
			        	 }
			        	 func_evals += n;
			         }
			      }
		
			      // The replaced vertex can land anywhere in the order, so the whole simplex is
			      // re-sorted to keep the best in column 0.
			      ind = indexx( fv);
			      // Ordering
			      for( int i = 0; i < n; i++){
				    	tmp = v[ i].clone();
				    	for( int j = 0; j < n+1; j++){
				    		v[ i][ j] = tmp[ ind[ j]];
				    	}
				    }
			      tmp = fv.clone();
			      for( int j = 0; j < n+1; j++){
			    	  fv[ j] = tmp[ ind[ j]];
			      }			      
			      
			      itercount = itercount + 1;
			      if (prnt == 3) {
			    	  System.out.println(String.format(" %5d        %5d     %12.6g         %s",itercount, func_evals, fv[0], how));
			      }			
			      else if (prnt == 4) {
			    	  // Handled in display.m in matlab, so update later
			      }
			      
			      return false;
			    }catch(Exception e) {
			    	// Exceptions whose cause is a SolverException surface that cause; every other
			    	// failure is reported as a generic SolverException.
			    	if(e.getCause() instanceof SolverException){
			    		throw (SolverException) e.getCause();
			    	}
			    	throw new SolverException("Failed to run simulation");
			    }
	}
	
	/**
	 * Requires prepareSolve to have run; checks the evaluation limit first, so hitting both limits
	 * reports evaluations. It returns 0 for either limit, otherwise 1. Limit messages print when
	 * prnt is above 0, the convergence message only above 1.
	 */
	public int finalizeSolve() throws SolverException{
		for( int i = 0; i < n; i++){
			x[i] = v[i][0];
		}
		x = xtransform(x);
		fval = fv[0]; // Index starts from 0 here instead of 1 as in matlab
		
		if (prnt == 4) {
			// Not implemented
		}
	
		iterations = itercount;
		funcCount = func_evals;
		algorithm = "Nelder-Mead simplex direct search";
		if (func_evals >= maxfun){
			message = ("Exiting: Maximum number of function evaluations has been exceeded"
					+ " - increase MaxFunEvals option. "
					+ "Current function value: " + fval);
			if (prnt > 0) {
				System.out.println("");
				System.out.println(message);
			}
			return 0;
				
		}else if (itercount >= maxiter){
			message = ("Exiting: Maximum number of iterations has been exceeded"
					+ " - increase MaxIter option. "
					+ "Current function value: " + fval);
			  if (prnt > 0) {
				  System.out.println("");
				  System.out.println(message);
			  }
			  return 0;
		}
		message = ("Optimization terminated: " +
				" the current x satisfies the termination criteria using OPTIONS.TolX of "
				+ tolx + " and F(X) satisfies the convergence criteria using OPTIONS.TolFun of "
				+ tolf);
		if( prnt > 1){
			System.out.println("");
			System.out.println(message);
		}
		return 1;
	}
	
	/**
	 * Only NaN is rejected; infinite values pass and take part in the ordering. The message
	 * reports the field x mapped back to original coordinates.
	 */
	private double checkfun( double f) throws SolverException {
		if( Double.valueOf( f).isNaN()){
	    	throw new SolverException( "fminsearch", "checkfun:NaNFval", "User function returned NaN when evaluated;"
	    			+ "\n"
	    			+ " FMINSEARCH cannot continue."
	    			+ "\n"
	    			+ " x = "
	    			+ Arrays.toString( xtransform( x)));
	    }
		return f;
		
	}
	
	// Returns the indices that sort the given array in ascending order
	private static int[] indexx(double[] arr) {
        
		// Sorts boxed indices by the values they point to; Arrays.sort on objects is stable, so
		// equal values keep index order, e.g. {2,1,1} gives {1,2,0}.
		int n = arr.length;
		Double[] iDouble    = new Double[n];
		Double[] iDoubleX = new Double[n];
		
		for(int i = 0; i < n; i++){
			iDouble[i] = arr[i];
			iDoubleX[i] = (double) i;
		}

        DoubleComparator comp = new DoubleComparator(iDouble);
		
        Arrays.sort( iDoubleX, comp);
		
		int[] indx = new int[ n];
		for( int i = 0; i < n; i++){
			indx[i] = iDoubleX[i].intValue();
		}
        return indx;
    }
	
	/**
	 * Orders indices by looked-up value with Double.compare, which places NaN last and -0.0 before
	 * 0.0.
	 */
	private static class DoubleComparator implements Comparator<Double> {
	    private Double[] tal;
	 
	    public DoubleComparator(Double[] tal) {
	        this.tal = tal;
	    }
	 
	    @Override
	    public int compare(Double o1, Double o2) {
	        return Double.compare( tal[o1.intValue()], tal[o2.intValue()]);
	    }
	}
	
	/**
	 * Returns a new array in original coordinates and leaves the argument unchanged; for a lower
	 * bound of 2, a coordinate of 3 maps to 2 + 9 = 11.
	 */
	private double[] xtransform( double[] x){
		double[] xtrans = new double[x.length];
		for( int i = 0; i < x.length; i++){
			    switch(boundClass[i]){
			    case 0: // No bounds
			      xtrans[i] = x[i];
			      break;
			              
			    case 1: // lower bound only
			      xtrans[i] = lb[i] + Math.pow( x[i], 2);
			      break;
			      
			    case 2: // Upper bound only
			      xtrans[i] = ub[i] - Math.pow( x[i], 2);
			      break;
			  
			    case 3: // lower and upper bounds
			      // Sine keeps any real input in [-1,1], so the result lies in [lb, ub]; a
			      // coordinate of 2π + π/6 gives 0.75 of the way from lb to ub.
			      xtrans[i] = (Math.sin(x[i])+1)/2;
			      xtrans[i] = xtrans[i]*(ub[i] - lb[i]) + lb[i];
			      // Sometimes numerically, we can get a value of exactly 1, then
			      // a tiny difference due to precision
			      xtrans[i] = Math.max( lb[i],Math.min(ub[i],xtrans[i]));
			      break;
			      
			    default:
			    	break;
			    }
			  }
		return xtrans;
	}
	
	// Getters and Setters
	
	public int getMaxIter() {
		return maxiter;
	}

	/**
	 * A negative value restores the default, computed at the next prepareSolve.
	 */
	public void setMaxIter(int maxiter) {
		this.maxiter = maxiter;
	}

	public int getMaxFunEvals() {
		return maxfun;
	}

	public void setMaxFunEvals(int funcEvals) {
		this.maxfun = funcEvals;
	}

	public double getTolX() {
		return tolx;
	}

	public void setTolX(double tolx) {
		this.tolx = tolx;
	}

	public double getTolFun() {
		return tolf;
	}

	public void setTolFun(double tolf) {
		this.tolf = tolf;
	}

	public double[] getX0() {
		return x0.clone();
	}

	/**
	 * The new point must match the lengths of lb and ub, which this does not adjust.
	 */
	public void setX0(double[] x0) {
		this.x0 = x0.clone();
	}
	
	public void setX0(double x0) {
		setX0( new double[]{x0});
	}

	public double[] getLB() {
		return lb.clone();
	}

	public void setLB(double[] lb) {
		this.lb = lb.clone();
	}
	
	public void setLB(double lb) {
		this.lb = new double[]{lb};
	}

	public double[] getUB() {
		return ub.clone();
	}

	public void setUB(double[] ub) {
		this.ub = ub.clone();
	}
	
	public void setUB(double ub) {
		setUB(new double[]{ub});
	}

	/**
	 * x is null before prepareSolve, so calling this earlier throws; before finalizeSolve it
	 * returns a transformed trial point.
	 */
	public double[] getX() {
		return x.clone();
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
	
	/**
	 * Reflects the last finished run; live counts come from getCurrentMessage or getLog.
	 */
	public int getFuncCount() {
		return funcCount;
	}


	public int getIterations() {
		return iterations;
	}


	public String getAlgorithm() {
		return algorithm;
	}


	public String getMessage() {
		return message;
	}


	/**
	 * 3 prints a table row per step; above 0 prints limit messages, above 1 also the convergence
	 * message.
	 */
	public void setPrnt(int i) {
		this.prnt = i;
		
		
	}

	/**
	 * Reads the live counters and best value, so it needs prepareSolve to have run, since fv is
	 * null before.
	 */
	public String getCurrentMessage() {
		return String.format("Iterations:%5d Evaluations:%5d Function target:%12.6g Operation:%s", 
				itercount,
				func_evals,
				fv[0],
				how);
	}

	/**
	 * Returns an object describing how the solver has progressed, used by the log callback 
	 */
	public ISolverMessage getLog() {
		// Copies the current counters, best value and last operation into a new message object.
		return new LogMessage( itercount, func_evals, fv[ 0], how);
	}
	
	/**
	 * Progress record for one step; only its counts change afterwards, through mergeWith.
	 */
	private static class LogMessage implements ISolverMessage {
		
		int iterations;
		int evaluations;
		double target;
		String how;
		
		public LogMessage(int currentIteration, int currentEvaluation, double fv, String how) {
			this.iterations = currentIteration;
			this.evaluations = currentEvaluation;
			this.target = fv;
			this.how = how;
		}
		
		/**
		 * Values appear in the same order as propertyNames.
		 */
		public Object[] getProperties() {
			return new Object[]{ iterations, evaluations, target, how};
		}

		final private static String[] propertyNames = new String[]{ "Iterations", "Evaluations", "Target", "Operation" };
		public String[] getPropertyNames() {
			return propertyNames;
		}

		public String getDetails() {
			return null;
		}

		public String getTitle() {
			return "Optimization";
		}
		
		@Override
		public String toString(){
			return String.format("Iterations:%5d Evaluations:%5d Function target:%12.6g Operation:%s", 
					iterations,
					evaluations,
					target,
					how);
		}

		public boolean canMergeWith( ISolverMessage message) {			
			if (message instanceof LogMessage) {
				LogMessage log = (LogMessage) message;
				// Double.equals treats two NaNs as equal and 0.0 and -0.0 as different, unlike the
				// == operator.
				return new Double( this.target).equals( log.target)
						&& how.equals( log.how);
			} else {
				return false;
			}
		}

		/**
		 * Adds the other message's counts to this one, keeping this target and operation; messages
		 * of other types are ignored.
		 */
		public void mergeWith(ISolverMessage message) {
			if (message instanceof LogMessage) {
				LogMessage log = (LogMessage) message;
				this.iterations += log.iterations;
				this.evaluations += log.evaluations;
			}
		}
		
	}
}
