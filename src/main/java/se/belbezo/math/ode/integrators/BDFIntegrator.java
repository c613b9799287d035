/*
 * Integrates a stiff ODE system with a variable-step, variable-order (orders 1 to 5)
 * backward-difference scheme, solving each implicit step by Newton iteration on a sparse iteration
 * matrix. integrate splits the output interval at discrete time points, and for each segment
 * repeatedly calls solve, which restarts at order 1 from the current state and advances until the
 * segment end or an event. The fields time, y, h, k, dif and tspan carry state between these
 * calls, and the inner BDFInterpolator reads dif, k and h to produce dense output for storeResults
 * and event location. BDFIntegratorBuilder gathers settings and defaults, wraps the ODE for
 * positivity constraints and builds the integrator, whose statistics and log accumulate for its
 * whole life.
 */
package se.belbezo.math.ode.integrators;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.la4j.matrix.sparse.CCSMatrix;
import org.la4j.matrix.sparse.SparseMatrix;

import se.belbezo.math.common.ArrayUtil;
import se.belbezo.math.common.IMetadataConstants;
import se.belbezo.math.klu.KLU;
import se.belbezo.math.linalg.MatrixUtil;
import se.belbezo.math.ode.CompressedColumns;
import se.belbezo.math.ode.IEvent;
import se.belbezo.math.ode.ODE;
import se.belbezo.math.ode.ODENoLimitMemoryWriter;
import se.belbezo.math.ode.ODEWriter;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.ode.solvers.message.ISolverMessage;
import se.belbezo.math.ode.solvers.message.StatisticsStiffVariableSolverMessage;
import se.belbezo.math.ode.solvers.message.StepSizeWarningMessage;
import se.belbezo.math.umfpack.ILinearSystemSolver;
import se.belbezo.math.umfpack.UMF;

public class BDFIntegrator implements IODEIntegrator {

	

	/**
	 * Constant matrix that solve copies into a local difU and passes to difRU, where it
	 * right-multiplies the step-ratio matrix.
	 */
	private static final double[][] difUConst = new double[][] {
        {-1, -2, -3, -4, -5},
        {0, 1, 3, 6, 10},
        {0, 0, -1, -4, -10},
        {0, 0, 0, 1, 5},
        {0, 0, 0, 0, -1}};
    
        /**
         * Per-order coefficients: solve combines them with its alpha table into invGa and erconst
         * and uses them to weight the differences in psi.
         */
        private static final double[] G = new double[] {1,1.5,1.8333333333333333,2.0833333333333335,2.283333333333333};
		/**
		 * log stops accepting messages once it holds this many; later messages are dropped.
		 */
		private static final int MAXIMUM_LOG_SIZE = 100;
		
		/**
		 * Indices into statistics, in the order StatisticsStiffVariableSolverMessage receives them
		 * and getStatistics prints them.
		 */
		private static final int NSTEPS = 0;
		private static final int NFAILED = 1;
		private static final int NFEVALS = 2;
		private static final int NPDS = 3;
		private static final int NDECOMPS = 4;
		private static final int NSOLVES = 5;

		/**
		 * Per-component absolute tolerances; its length fixes neq, and updateAbsTol raises entries
		 * in place when autoUpdateAbsTol is set, so the builder's array changes too.
		 */
		private final double[] abstol;
		
		/**
		 * the automatic update abs Tol boolean.
		 */
		private final boolean autoUpdateAbsTol;

		/**
		 * Constant false, reported only through isBdf.
		 */
		private final boolean bdf = false;

		/**
		 * When null, solve creates no EventDetector and steps never stop early for events.
		 */
		private final IEvent eventHandler;

		/**
		 * the h max.
		 */
		 private final double maxStepSize;
		 
		 /**
		  * the h min.
		  */
		 private final double minStepSize;

		 private final double initialStepSize;
		 
		 /**
		  * Messages collected by log and exposed live through getLogEntries.
		  */
		 private final List<ISolverMessage> log;
		 /**
		  * Number of consecutive steps forced to hmin before a StepSizeWarningMessage is logged.
		  */
		 private final int maxConsecutiveMinStep;
		 final static int MAX_ORDER = 5;
		 /**
		  * Null means no positivity handling; otherwise solve rejects and clamps negative
		  * constrained components and the interpolator constrains its output.
		  */
		 private final PositiveConstraint constraint;
		 /**
		  * Inner instance, so it reads this integrator's current dif, k and h directly.
		  */
		 private final BDFInterpolator interpolator;
		
		private final IJacobian<?> jacobian;

		private final ODE ode;
		
		private final EOutputMode outputMode;
		private final double relTol;
		/**
		 * Counters that only grow; nothing resets them, so they sum over every solve call and
		 * every integrate call.
		 */
		private final int[] statistics;
		private final boolean printStatistics;
		/**
		 * the output times.
		 */
		private final double[] outputTimes;

		/**
		 * the stop flag.
		 */
		private volatile boolean stopFlag;

		/**
		 * Controls whether storeResults writes the point that ends a solve call; integrate sets it
		 * false and writes segment ends itself.
		 */
		protected boolean storeFinalValue = true;
		protected boolean storeInitialCondition = true;
		
		/**
		 * Time reached by the latest accepted step; integrate reads it after each solve to see how
		 * far the segment got.
		 */
		private double time;

		/**
		 * Points of the current segment: its start, the interior output times, its end;
		 * storeResults walks it with tspanCursor.
		 */
		private double[] tspan;

		private final ODEWriter writer;

		/**
		 * Current state; solve replaces it with a fresh clone on every accepted step.
		 */
		private double[] y;

		/**
		 * Sorted segment boundaries from findStops, always starting at the first and ending at the
		 * last output time.
		 */
		private final double[] stops;

		/**
		 * Signed step size; the interpolator scales interpolation offsets by it, so it must match
		 * the step that produced dif.
		 */
		private double h;

		/**
		 * Backward differences, MAX_ORDER + 2 rows by neq columns; rows 0 to k-1 drive prediction
		 * and interpolation, and the extra two rows hold difkp1 and the next difference after a
		 * step, so k may reach MAX_ORDER without overrunning.
		 */
		private final double[][] dif;

		/**
		 * Current order, between 1 and MAX_ORDER; it changes only by one per adjustment.
		 */
		private int k;

		/**
		 * One-based position in tspan of the next output point not yet written; solve starts it at
		 * 2 because tspan[0] is the segment start.
		 */
		private int tspanCursor;

		/**
		 * +1 when the last output time exceeds the first, otherwise -1; every time comparison
		 * multiplies by it so both directions share the same tests.
		 */
		private final int tdir;

	
	    private final int neq;
	    
		/**
		 * Stores the settings, derives neq from abstol and precomputes stops and the dif buffer;
		 * outputTimes must have at least one element.
		 */
		private BDFIntegrator(double[] abstol, IEvent eventHandler, double maxStepSize, double minStepSize, double initialStepSize,
				PositiveConstraint positiveConstraint, IJacobian<?> jacobian, ODE ode,
				double relTol, double[] outputTimes, double[] discreteTimePoints, ODEWriter writer,
				boolean autoUpdateAbsTol, int maxConsecutiveMinStep, EOutputMode outputMode, boolean statistics) throws IllegalArgumentException {
			super();
			this.autoUpdateAbsTol = autoUpdateAbsTol;
			this.maxConsecutiveMinStep = maxConsecutiveMinStep;
			this.outputMode = outputMode;
			this.printStatistics = statistics;
			this.abstol = abstol;
			this.eventHandler = eventHandler;
			this.maxStepSize = maxStepSize;
			this.minStepSize = minStepSize;
			this.initialStepSize = initialStepSize;
			this.constraint = positiveConstraint;
			this.neq = abstol.length;
			// With no Jacobian supplied, a numerical one over a full neq-by-neq pattern is built,
			// each column getting its own group number i+1.
			if(jacobian == null){
			    // Without a Jacobian, assume a dense sparsity pattern.
			    double[][] pattern = new double[neq][neq];
			    int[] columns =  new int[neq];
			    for(int i = 0 ; i < neq ; i ++){
			        Arrays.fill(pattern[i],1);
			        columns[i] = i+1;
			    }
			    this.jacobian = new SparseNumericalJacobian(ode,neq,neq,new CCSMatrix(pattern),columns);
			}else{
			    this.jacobian = jacobian;
			}
			this.ode = ode;
			this.relTol = relTol;
			this.writer = writer;
			this.interpolator = new BDFInterpolator();
			this.log = new ArrayList<>();
			this.statistics = new int[] {0,0,0,0,0,0};
			this.outputTimes = outputTimes;
			// Throws IllegalArgumentException from findStops when a discrete point falls outside
			// the output range.
			this.stops = findStops(outputTimes, discreteTimePoints);
			// Two rows beyond MAX_ORDER so the difference update can write dif[k+1] at the highest
			// order.
			this.dif = new double[MAX_ORDER + 2][neq];
			// Equal first and last output times give -1.
			this.tdir = outputTimes[outputTimes.length-1] > outputTimes[0] ? 1 : -1;
		}

		/**
		 * Builds the segment boundaries: start, the sorted discrete points more than 1e-4 after
		 * the previously kept point, and end. Example: outputs [0,10] and discrete points
		 * {8,5,5.00001} sort to 5, 5.00001, 8; 5 is kept, 5.00001 is only 1e-5 past it and
		 * dropped, 8 is more than 1e-4 from both ends and kept, giving [0,5,8,10].
		 */
		private static double[] findStops(double[] outputTimes, double[] discreteTimePoints)
				throws IllegalArgumentException {
			double startTime = outputTimes[0];
			double endTime = outputTimes[outputTimes.length - 1];
			if(discreteTimePoints == null || discreteTimePoints.length <= 0){
				return new double[] {startTime, endTime};
			}else{
				final double minDifference = 1.0e-4;
				// Sorts the caller's array in place.
				Arrays.sort(discreteTimePoints);
				double lastDiscretePoint = discreteTimePoints[discreteTimePoints.length-1];
				// The range check treats the first output time as the lower bound and the last as
				// the upper bound.
				if(discreteTimePoints[0] < startTime || lastDiscretePoint > endTime){
					throw new IllegalArgumentException("Discrete time points cannot be outside the range [startTime,endTime]");
				}
				List<Double> discretePoints = new ArrayList<>();
				double first = outputTimes[0];
				discretePoints.add(first);
				// The last discrete point is left out of this loop and handled below, where it is
				// tested only against the two ends, not against the previously kept point.
				for(int i = 0 ; i < discreteTimePoints.length - 1 ; i++){
					double next = discreteTimePoints[i];
					if(next - first > minDifference){
						discretePoints.add(next);
						first = next;
					}
					
				}
				if(lastDiscretePoint - startTime > minDifference
						&& endTime - lastDiscretePoint > minDifference){
					discretePoints.add(lastDiscretePoint);
				}
				// The end time is always appended, so the result has at least the two ends.
				discretePoints.add(endTime);
				return toArray(discretePoints);
				
			}
		}

		private static double[] toArray(List<Double> list) {
			return list.stream().mapToDouble(d->d).toArray();
		}
		
		public static BDFIntegratorBuilder create(ODE ode,int dimension){
			return new BDFIntegratorBuilder(ode, dimension);
		}

		/**
		 * Runs solve segment by segment between stops; within a segment it calls solve again after
		 * every early stop (an event), trimming the output list to what is still ahead.
		 */
		@Override
		public void integrate(double[] initialCondition) throws SolverException {
			double lastTimePoint = this.outputTimes[0];
			storeInitialCondition = true;
			// Segment ends are written here rather than by storeResults, so storeFinalValue is
			// kept false.
			storeFinalValue = false;
			
			// solve clones this array before stepping, so the caller's initial condition is not
			// overwritten.
			this.y = initialCondition;
			
			List<Double> span = new ArrayList<>();
			// Also checks stopFlag so abort ends the outer loop between segments.
			for(int s = 0 ; !stopFlag && s < this.stops.length - 1 ; s++){
				double start = this.stops[s];
				double end = this.stops[s+1];
				span.clear();
				span.add(start);
				for(int d = 0 ; d < this.outputTimes.length ; d++){
					double t = this.outputTimes[d];
					// Only output times strictly inside the segment are added; start and end are
					// added separately, so duplicates with the boundaries do not appear.
					if(tdir*(t - start) > 0 && tdir*(end - t) > 0){
						span.add(t);
					}
				}
				span.add(end);
				// Loops until solve reaches the segment end; a solve that stops at an event leaves
				// lastTimePoint short of end and triggers another call.
				while(tdir*(end - lastTimePoint) > 0 && !stopFlag){
					this.tspan = toArray(span);
					this.solve();
					lastTimePoint = this.time;
					// solve always leaves y non-null on return, so null here means something
					// replaced the state unexpectedly.
					if(this.y == null){
						throw new SolverException("Internal error");
					}else if(tdir*(end - lastTimePoint) > 0){
						// Drops output points already passed. Example: span [0,1,2,3] and an event
						// at 1.5 remove 0 and 1, stop at 2, then 1.5 is prepended, giving
						// [1.5,2,3].
						for(Iterator<Double> i=span.iterator();i.hasNext();){
							Double d = i.next();
							if(tdir*(d-lastTimePoint)>=0){
								break;
							}else{
								i.remove();
							}
						}
						// Compares Double with double by unboxing, so this is a numeric
						// comparison.
						if(span.get(0)!=lastTimePoint){
							span.add(0,lastTimePoint);
						}
					}else{
						// In Specified mode the segment end is written only when it is exactly one
						// of the requested output times; the other modes always write it.
						if(outputMode!=EOutputMode.Specified || Arrays.stream(this.outputTimes).anyMatch(v -> v == this.time)){
							this.writer.write(lastTimePoint, this.y);
						}
					}
					// After the first solve, Specified mode no longer writes each restart point as
					// an initial condition; the other modes keep writing it.
					this.storeInitialCondition = outputMode == EOutputMode.Specified ? false : true;
				}
			}

		}

		/**
		 * Advances from tspan[0] to the end of tspan or to the first event, starting at order 1
		 * and adapting step and order after each accepted step. It owns a linear solver for the
		 * whole call and frees it on exit, and leaves time and y at the point reached for
		 * integrate to read.
		 */
		private void solve() throws SolverException {
			
			//initialize
			final double[] y0 = y.clone();
			double normy = 0;
			
			int idxErrMax = 0;
	          
            // Per-order coefficients combined with G below; they are used only through invGa and
            // erconst.
            final double[] alpha = new double[]{-0.185, -0.1111111111111111, -0.0823, -0.0415, 0.0};
            
            final double[] invGa = new double[5];
            final double[] erconst = new double[5];
            // Example for order 1: G[0] = 1 and alpha[0] = -0.185 give invGa[0] = 1/1.185 ≈ 0.844
            // and erconst[0] = -0.185 + 0.5 = 0.315.
            for(int i = 0 ; i < invGa.length ; i++){
                invGa[i] = 1.0 / (BDFIntegrator.G[i] * (1 - alpha[i]));
                erconst[i] = alpha[i] * BDFIntegrator.G[i] + 1 / (double)(i+2);
            }
           
            final double[][] difU = new double[BDFIntegrator.MAX_ORDER][BDFIntegrator.MAX_ORDER];
            for(int i = 0 ; i < difU.length ; i++){
                for(int j = 0 ; j < difU[i].length ; j++){
                    difU[i][j] = difUConst[i][j];
                }
            }
            final double t0 = tspan[0];
            final double tfinal = tspan[tspan.length-1];
            // tspan[0] is the start point, so the first point storeResults may write is tspan[1].
            this.tspanCursor = 2;
            // Initialize method parameters.
            final double htspan = Math.abs(tspan[1]-tspan[0]);
            final double hmax;
            // Automatic maximum is a tenth of the span, e.g. t0 = 0 and tfinal = 20 give hmax = 2;
            // a user value is capped at the full span.
            if(IMetadataConstants.isAuto(maxStepSize)){
                hmax = Math.abs(0.1*(tfinal-t0));
            }else{
                hmax = Math.min(maxStepSize, Math.abs(tfinal-t0));
            }
            // Components whose magnitude is below abstol/relTol are weighted as if they had that
            // magnitude, e.g. 1e-6/1e-3 = 1e-3.
            final double[] threshold = new double[neq];
            for(int i = 0 ; i < neq ; i++){
                threshold[i] = this.abstol[i]/this.relTol; 
            }
            
            // Compute the initial state.
            double[] f0 = ode.feval(t0,y0);
            statistics[NFEVALS]++;
            time = t0;
            y = y0.clone();
            double tnew = t0;
            double[] ynew = this.y.clone();
            
            if(storeInitialCondition){
                writer.write(t0, y0);
                ode.outputFcn(t0, y0);
                ode.acceptedFcn(t0, y0);
            }
            EventDetector eventDetector;
            if(eventHandler != null){
                eventDetector = new EventDetector(eventHandler, interpolator, t0, y0);
            }else{
                eventDetector = null;
            }
            double[] yp = f0.clone();
            // dFdy returns the number of extra function evaluations it made, which is added to the
            // count.
            statistics[NFEVALS]+=jacobian.dFdy(time,y,f0,abstol);
            statistics[NPDS] += 1;
            
            // True while the stored Jacobian was evaluated at the current (time, y), so a slow
            // Newton iteration can first try a fresh Jacobian before cutting the step.
            boolean Jcurrent = true;
            
            // Select an initial step size h (sign(htspan)*h has the sign of the initial step).
            double hmin = 16*Math.ulp(1.0)*Math.abs(t0);
            // At t0 = 0 the roundoff floor is 0, so without a user minimum the first step has no
            // positive lower bound.
            if(!IMetadataConstants.isAuto(this.minStepSize)){
                hmin = Math.max(hmin, this.minStepSize);
            }
            double absh;
            // An explicit initial step is still clamped into [hmin, hmax].
            if(IMetadataConstants.isAuto(initialStepSize)){
                absh = computeInitialStep(hmax,yp,normy,htspan,neq,tdir,threshold,f0,
                    jacobian,hmin,y0);
            }else{
                absh = Math.min(hmax,Math.max(hmin,initialStepSize));
            }
            h = tdir * absh;
            
            // Initialize the method.  Take one starter step of order 1, and evaluate
            // the derivative.
            k = 1;
            // kLast and abshLast record the order and size the current dif was built for, so a
            // change can be detected and dif rescaled.
            int kLast = k;
            double abshLast = absh;
            // For order 1 the only difference is h times the initial derivative.
            for(int i = 0 ; i < neq ; i++){
                dif[0][i] = h*yp[i];
            }
           
            // hinvGak couples the step to the iteration matrix; every change of h or k must
            // recompute it and refactor.
            double hinvGak = h*invGa[k-1];
            int nconhk = 0;
            
            // Initialize the Newton iteration matrix.
            ILinearSystemSolver umf = null;
            try{
                // Freed in the finally block whatever happens during stepping.
                umf = createLinearSystemSolver();
                // The iteration matrix is I - hinvGak * J, built by createFactors from the stored
                // Jacobian.
                CCSMatrix miter = createFactors(-hinvGak,(CCSMatrix)jacobian.getJacobian());
                
                CompressedColumns.factorize(umf, miter); 
                statistics[NDECOMPS]++;
                // havrate marks whether rate holds a convergence rate measured with the current
                // factorization; each refactoring clears it.
                boolean havrate = false;
                double rate = 0;
                boolean done = false;
                boolean at_hmin =false;
                
                
                // Set some variables to help with efficient iteration.
                double[] difkp1 = new double[neq];
                double[] invwt = new double[neq];
                double[] del = new double[neq];
                
                double[] psi = new double[neq];
                // Counts step rejections in a row that hit hmin; any accepted step resets it.
                int consecutiveMinStep = 0;
                // Each pass attempts and accepts one step; abort is noticed only between steps.
                while(!done && !stopFlag){
                    // Calculate the minimum step size to avoid roundoff errors.
                    // Choose a new step size.
                    hmin = 16*Math.ulp(1.0)*Math.abs(time);
                    // hmin grows with |time|, e.g. at time 100 the floor is 16 * 2^-52 * 100 ≈
                    // 3.6e-13.
                    if(!IMetadataConstants.isAuto(this.minStepSize)){
                        hmin = Math.max(hmin, this.minStepSize);
                    }
                    absh = Math.min(hmax,Math.max(hmin,absh));
                    // Two steps in a row at hmin reuse the previous size, so the matrix is not
                    // rebuilt for the same tiny step.
                    if(absh == hmin){
                        if(at_hmin){
                            absh = abshLast;// Reduce costly matrix building
                        }
                        at_hmin = true;
                    }else{
                        at_hmin = false;
                    }
                    
                    h = tdir*absh;
                    // Within 10% of the end the step is stretched to land on tfinal, e.g. 1.05
                    // remaining and absh = 1 gives h = 1.05, avoiding a tiny final step.
                    if(1.1*absh >= Math.abs(tfinal-time)){
                        h = tfinal-time;
                        absh = Math.abs(h);
                        done = true;
                    }
                    
                    
                    // A change of size or order invalidates both the scaling of dif and the
                    // factorization, so both are redone.
                    if(absh != abshLast || k != kLast){
                        difRU(absh,difU,neq,k,BDFIntegrator.MAX_ORDER,abshLast,dif);
                        // Update the iteration matrix and refactor if necessary. 
                        hinvGak = h*invGa[k-1];
                        nconhk = 0;
                        miter = createFactors(-hinvGak,(CCSMatrix)jacobian.getJacobian());
                        CompressedColumns.factorize(umf, miter);
                        statistics[NDECOMPS] += 1;
                        havrate = false;

                    }
                    
                    // Loop for advancing one step.
                    boolean nofailed = true;
                    double err;
                    // Repeats until a step passes the error test or is kept at hmin; failures
                    // shrink the step and try again.
                    loop: while(true){
                        boolean gotynew = false;
                        // Repeats the Newton solve until it converges, refreshing the Jacobian or
                        // cutting the step each time it converges too slowly.
                        while(! gotynew){
                            // Compute the constant terms in the equation for ynew.
                            if(k == 1){
                                for(int i = 0 ; i < neq ; i++){
                                    psi[i] = dif[0][i] * (G[0] * invGa[k-1]);
                                }
                            }else{
                                
                                // psi is the sum over j < k of G[j] * invGa[k-1] * dif[j], the
                                // known part of the corrector equation; the k == 1 branch is that
                                // sum with one term.
                                double[][] diftmp = new double[k][];
                                double[] GTimesinvGak = new double[k];
                                for(int i = 0 ; i < k  ; i++){
                                    diftmp[i] = dif[i];
                                    GTimesinvGak[i] = G[i] * invGa[k-1];
                                }
                                Arrays.fill(psi, 0);
                                MatrixUtil.mtxv(diftmp, GTimesinvGak, psi);
                            }
                            // On the final step tnew is set to tfinal exactly so roundoff in time
                            // + h cannot miss the end.
                            tnew = time + h;
                            if(done){
                                tnew = tfinal;   // Hit end point exactly.
                            }
                            h = tnew - time;     // Purify h.
  
                            // Loop for the Newton iteration.
                            double[] pred = y.clone();
                            // The predictor adds the first k differences to y.
                            for(int i = 0 ; i < neq ; i++){
                                for(int j = 0 ; j < k ; j++){
                                    pred[i]+=dif[j][i];
                                }
                            }
                            ynew = pred.clone();
                            Arrays.fill(difkp1, 0);
                            double minnrm = 0;
                            for(int i = 0 ; i < neq ; i++){
                                // Weights use the larger of old and predicted magnitudes, floored
                                // by threshold, so tiny components do not dominate the norm.
                                invwt[i] = 1.0 / Math.max(Math.max(Math.abs(y[i]),Math.abs(ynew[i])),threshold[i]);
                                minnrm = Math.max(minnrm, Math.abs(ynew[i] * invwt[i]));
                            }
                            
                            // Corrections below 100 ulps of the largest weighted predicted value
                            // count as converged.
                            minnrm *= (100*Math.ulp(1.0));
                            int maxit = 4;
                            boolean tooslow = false;
                            double oldnrm = 0;
                            
                            int iter;
                            // At most four passes; every path through pass 4 breaks, so iter ends
                            // between 1 and 4.
                            for(iter = 1 ; iter <= maxit ; iter++){
                                // Residual of the corrector equation: hinvGak * f(tnew, ynew)
                                // minus psi and the correction accumulated so far.
                                double[] rhs = ode.feval(tnew,ynew);
                                statistics[NFEVALS]++;
                                for(int i = 0 ; i < neq ; i++){
                                    rhs[i] *= hinvGak;
                                    rhs[i] = rhs[i] - (psi[i] + difkp1[i]);
                                }
                                        
                                del = umf.solve(rhs);
                                        
                                // newnrm is the largest weighted correction, and idxErrMax follows
                                // its component for error messages.
                                double newnrm = 0;
                                for(int i = 0 ; i < neq ; i++){
                                    double newnrmi = Math.max(newnrm, Math.abs(del[i] * invwt[i]));
                                    if(newnrmi > newnrm){
                                        idxErrMax = i;
                                    }
                                    newnrm = newnrmi;
                                }
                                // difkp1 accumulates all corrections and becomes the new highest
                                // difference once the step is accepted.
                                for(int i = 0 ; i < neq ; i++){
                                    difkp1[i]+=del[i];
                                }
                                for(int i = 0 ; i < neq ; i++){
                                    ynew[i] = pred[i] + difkp1[i];
                                }
                                if(newnrm <= minnrm){
                                    gotynew = true;
                                    break;
                                }else if(iter == 1){
                                    if(havrate){
                                        final double errit = newnrm*rate/(1-rate);
                                        if(errit <= 0.05*relTol){
                                            gotynew = true;
                                            break;
                                        }
                                    }else{
                                        rate = 0;
                                    }
                                }else{
                                    // A correction that shrank by less than 10% is treated as
                                    // divergent.
                                    if(newnrm > 0.9*oldnrm){
                                        tooslow = true;
                                        break;
                                    }else{
                                        // Example: oldnrm = 1e-2 and newnrm = 2e-3 give rate 0.2
                                        // and errit = 2e-3 * 0.2 / 0.8 = 5e-4, which passes when
                                        // relTol = 1e-3.
                                        rate = Math.max(0.9*rate,newnrm/oldnrm);
                                        havrate = true;
                                        final double errit = newnrm*rate/(1-rate);
                                        if(errit <= 0.5*relTol){
                                            gotynew = true;
                                            break;
                                        }else{
                                            // Gives up at the last pass, or earlier when even the
                                            // remaining passes at the current rate cannot bring
                                            // errit under 0.5 * relTol.
                                            if(iter == 4){
                                                tooslow = true;
                                                break;
                                            }else if(0.5*relTol < errit*Math.pow((double)rate, (double)(maxit-iter))){
                                                tooslow = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                                oldnrm = newnrm;  // save norm of correction for next pass
                            }
                            statistics[NFEVALS]+=iter;
                            statistics[NSOLVES]+=iter;
                            // A stale Jacobian is refreshed first at the same step size; only a
                            // fresh one that still converges too slowly leads to a smaller step.
                            if(tooslow){
                                statistics[NFAILED]++;
                                if(!Jcurrent){
                                    f0 = ode.feval(time, y);
                                    statistics[NFEVALS]++;
                                    statistics[NFEVALS]+=jacobian.dFdy(time, y, f0, abstol);
                                    statistics[NPDS]+=1;
                                    Jcurrent = true;
                                }else{
                                    // Throws when the step cannot shrink further.
                                    if(absh <= hmin){
                                        throw new SolverException("ode15s","IntegrationTolNotMet",
                                            "Failure at t="+time+".  Unable to meet integration tolerances without reducing the step size below the smallest value allowed ("+hmin+") at time t.", idxErrMax);
                                    }
                                    abshLast = absh;
                                    // Cuts the step to 30%, e.g. 0.1 becomes 0.03, but not below
                                    // hmin.
                                    absh = Math.max(hmin,0.3*absh);
                                    h = tdir*absh;
                                    done = false;

                                    
                                    // dif must be rescaled to the new size before the predictor
                                    // uses it again.
                                    difRU(absh,difU,neq,k,BDFIntegrator.MAX_ORDER,abshLast,dif);
                                    
                                    // Update the iteration matrix.
                                    hinvGak = h*invGa[k-1];
                                    nconhk = 0;
                                }
                                // Refactors with the current hinvGak on both branches, so the next
                                // Newton attempt uses the new Jacobian or step.
                                miter = createFactors(-hinvGak,(CCSMatrix)jacobian.getJacobian());
                                CompressedColumns.factorize(umf, miter);
                                statistics[NDECOMPS]++;
                                havrate = false;
                            }
                        }
                        // Estimate the error and the acceptable error.
                        err = 0;
                        // The local error is erconst[k-1] times the largest weighted difkp1, e.g.
                        // 0.315 * 2e-3 = 6.3e-4 at order 1.
                        for(int i = 0 ; i < neq ; i++){
                            final double erri = Math.abs(difkp1[i] * invwt[i]);
                            if(err < erri){
                                err = erri;
                                idxErrMax = i;
                            }
                        }
                        err *= erconst[k-1];
                        boolean negative = false;
                        // Negativity is judged only for steps that already pass the error test, so
                        // it can force a rejection but never rescue one.
                        if (constraint!=null && err <= relTol){
                            negative = constraint.check(ynew);
                            if(negative){ // Some components are negative
                                int idxErrNNMax = 0;
                                double errNN = 0;
                                if(constraint.allConstrained()){
                                    for(int i = 0 ; i < neq ; i++){
                                        // Weighted size of the negative part, e.g. -5e-7 against
                                        // threshold 1e-3 gives 5e-4, which is below relTol 1e-3
                                        // and tolerated, to be clamped after acceptance.
                                        double erri = Math.abs(Math.max(0,-ynew[i])/threshold[i]);
                                        if(errNN < erri){
                                            errNN = erri;
                                            idxErrNNMax = i;
                                        }
                                    }
                                }else{
                                    int[] indices = constraint.getConstrainedIndices();
                                    for(int i = 0 ; i < indices.length ; i++){
                                        int index = indices[i];
                                        double erri = Math.abs(Math.max(0, -ynew[index])/threshold[index]);
                                        if(errNN < erri){
                                            errNN = erri;
                                            idxErrNNMax = index;
                                        }
                                    }
                                }
                                // A negative part above relTol replaces the error estimate so the
                                // step is rejected.
                                if (errNN > relTol ){
                                    err = errNN;
                                    idxErrMax = idxErrNNMax;
                                }
                            }
                        }
                        if(err > relTol){
                            statistics[NFAILED]++;
                            // Throws when the step already sits at hmin.
                            if(absh <= hmin){
                                throw new SolverException("ode15s","IntegrationTolNotMet",
                                    "Failure at t="+time+".  Unable to meet integration tolerances without reducing the step size below the smallest value allowed ("+hmin+") at time t.", idxErrMax);
                            }
                            abshLast = absh;
                            // The first failure predicts a size from err; further failures only
                            // halve the step.
                            if(nofailed){
                                nofailed = false;
                                // Example: k = 1, err = 4e-3, relTol = 1e-3 give sqrt(0.25) = 0.5,
                                // so hopt = 0.4165 * absh; the factor never drops below 0.1.
                                double hopt = absh*Math.max(0.1,0.833*Math.pow(relTol/err, 1.0/(k+1)));
                                if(k>1){
                                    // Estimates the error one order lower from the merged
                                    // difference dif[k-1] + difkp1.
                                    double errkm1 = 0;
                                    for(int i = 0 ; i < neq ; i++){
                                        errkm1 = Math.max(errkm1, Math.abs((dif[k-1][i] + difkp1[i]) * invwt[i]));        
                                    }
                                    errkm1 *= erconst[k-2];
                                    double hkm1 = absh*Math.max(0.1,0.769*Math.pow(relTol/errkm1,1.0/k));
                                    // Lowering the order wins only if it allows a larger step, and
                                    // never a step above the one just tried.
                                    if(hkm1 > hopt){
                                        hopt = Math.min(absh,hkm1); // Compare with most recent step
                                        k--;
                                    }
                                }
                                absh = Math.max(hmin,hopt);
                            }else{
                                absh = Math.max(hmin,0.5*absh);   // Further failures get smaller step sizes.
                            }
                            // When the shrink reaches hmin, the attempted step is kept instead of
                            // retried at hmin, and absh goes back to the size just tried.
                            if(absh <= hmin){
                               consecutiveMinStep++;
                               // Logs once the count reaches the limit, and again on each further
                               // hmin step while the streak lasts.
                               if(consecutiveMinStep>=maxConsecutiveMinStep){
                                   log(new StepSizeWarningMessage(hmin, consecutiveMinStep, tnew, err, relTol));
                               }
                               absh = abshLast;
                               break loop;
                            }
                            h = tdir*absh;
                            // A shorter step no longer reaches tfinal, so the end-of-range flag is
                            // cleared.
                            if(absh < abshLast){
                                done = false;
                            }
                            
                            // Rescales dif for the new size and possibly lower order, then
                            // refactors for the retry.
                            difRU(absh,difU,neq,k,BDFIntegrator.MAX_ORDER, abshLast,dif);
                            // Update the iteration matrix and refactor if necessary. 
                            hinvGak = h*invGa[k-1];
                            nconhk = 0;
                            miter = createFactors(-hinvGak,(CCSMatrix)jacobian.getJacobian());
                            CompressedColumns.factorize(umf, miter);
                            statistics[NDECOMPS]++;
                            havrate = false;
                            // Loop back and try a new step size.
                        }else{
                            consecutiveMinStep = 0;
                            // Raises abstol to relTol * |ynew| component by component after each
                            // accepted step.
                            if(autoUpdateAbsTol){
                                updateAbsTol(ynew,threshold);
                            }
                            break loop;
                        }
                    }
                    // Counted once per accepted step, including a step kept at hmin.
                    statistics[NSTEPS]++;
                    
                    //Update difference matrix.
                    for(int i = 0 ; i < neq ; i++){
                        // difkp1 becomes the new difference of order k and dif[k+1] the change
                        // against the old one; the downward sums then refresh the lower
                        // differences.
                        dif[k+1][i] = difkp1[i] - dif[k][i];
                        dif[k][i] = difkp1[i];
                    }
                    for(int j = k-1 ; j >= 0 ; j--){
                        for(int i = 0 ; i < neq ; i++){
                            dif[j][i] = dif[j][i] + dif[j+1][i];
                        }
                    }
                    boolean NNreset_dif = false;
                    boolean[] NNidx = null;
                    // Clamps negative constrained components of the accepted value to zero and
                    // records which ones, so their differences can be cleared after the step.
                    if(constraint != null && constraint.check(ynew)){
                        if(constraint.allConstrained()){
                            
                            NNidx = new boolean[neq];
                            for(int i = 0 ; i < neq ; i++){
                                if(ynew[i] < 0){
                                    ynew[i] = 0;
                                    NNidx[i] = true;
                                }else{
                                    NNidx[i] = false;
                                }
                            }
                        }else{
                            // NNidx is indexed by position in the constrained index list here, not
                            // by component.
                            final int[] indices = constraint.getConstrainedIndices();
                            NNidx = new boolean[indices.length];
                            for(int i = 0 ; i < indices.length ; i++){
                                int index = indices[i];
                                if(ynew[index] < 0){
                                    ynew[index] = 0;
                                    NNidx[i] = true;
                                }else{
                                    NNidx[i] = false;
                                }
                            }
                        }
                        NNreset_dif = true;
                    }
                    EventDetector.EventDetection detection = null;
                    // Looks for events between the last accepted point and the new one.
                    if (eventDetector!=null){
                        detection = eventDetector.eval(time, y, tnew, ynew);
                        if(detection != null){
                            // Rebuilds the differences around the event time: k+1 points spaced by
                            // te - time going backward from te, e.g. time = 1, te = 1.4, k = 2
                            // give 1.4, 1.0, 0.6.
                            double[] taux = new double[k+1];
                            // Interpolate the solution history at the event time.
                            double te = detection.getTime();
                            for(int i = 0 ; i < k+1 ; i++ ){
                                taux[i] = te-i*(te-time);  
                            } 
                            // Reads dif, k and h of the step just taken, so it must run before h
                            // changes below.
                            double[][] yaux = interpolator.yinterp(taux, tnew, ynew);
                            // In-place backward differencing: after pass j, yaux[m] for m >= j
                            // holds the j-th difference, so yaux[1..k] become the new dif rows.
                            for(int j=1 ; j < k+1 ; j++){
                                double[][] tmp = new double[k+1-j][neq];
                                for(int m=j ; m < k+1 ; m++){
                                    for(int l = 0 ; l < neq ; l++){
                                        tmp[m-j][l] = yaux[m-1][l] - yaux[m][l];
                                    }
                                }
                                for(int m=j ; m < k+1 ; m++){
                                    yaux[m] = tmp[m-j];
                                }
                            }
                            for(int i = 0 ; i < k; i++){
                                dif[i] = yaux[i+1].clone();
                            }
                            // The step is cut back to the event, and the handler's event states
                            // replace ynew.
                            tnew = te;
                            ynew = detection.getStates().clone();
                            h = tnew - time;  // adjust the last step, h depend on tnew
                            done = true;  // done time integration
                        }
                    }
                    // Runs before time and y advance, so interpolation still spans the step from
                    // time to tnew.
                    storeResults(tnew, ynew, detection, tdir, done);
                    
                    // Steps that reach the end or an event skip step-size selection and leave the
                    // loop below.
                    if(!done){
                        kLast = k;
                        abshLast = absh;
                        // Counts steps taken at the same size and order, capped so it cannot
                        // overflow.
                        nconhk = Math.min(nconhk+1,BDFIntegrator.MAX_ORDER+2);
                        // Size and order change only after k+2 steps at constant settings.
                        if(nconhk >= k+2){
                            // Safety factors 1.2, 1.3 and 1.4 favour the current order, and a
                            // factor at or below 0.1 means at most a tenfold increase. Example: k
                            // = 1, err = 2.5e-4, relTol = 1e-3 give temp = 1.2 * 0.5 = 0.6 and
                            // hopt ≈ 1.67 * absh.
                            double temp = 1.2*Math.pow(err/relTol, 1.0/(k+1));
                            double hopt;
                            if(temp > 0.1){
                                hopt = absh/temp;
                            }else{
                                hopt = 10*absh;
                            }
                            int kopt = k;
                            // The lower order is estimated from dif[k-1] after the difference
                            // update.
                            if(k>1){
                                double errkm1 = 0;
                                for(int i = 0 ; i < neq ; i++){
                                    errkm1 = Math.max(errkm1, Math.abs(dif[k-1][i] * invwt[i]));
                                }
                                errkm1 *= erconst[k-2];
                                temp = 1.3*Math.pow(errkm1/relTol,1.0/k);
                                double hkm1;
                                if(temp > 0.1){
                                    hkm1 = absh/temp;
                                }else{
                                    hkm1 = 10*absh;            
                                }
                                if(hkm1 > hopt){
                                   hopt = hkm1; kopt = k-1;
                                }
                            }
                            
                            // The higher order uses dif[k+1], the difference just formed from
                            // difkp1.
                            if(k < BDFIntegrator.MAX_ORDER){
                                double errkp1 = 0;
                                for(int i = 0 ; i < neq ; i++){
                                    errkp1 = Math.max(errkp1, Math.abs(dif[k+1][i] * invwt[i]));
                                }
                                errkp1 *= erconst[k];
                                temp = 1.4*Math.pow(errkp1/relTol,1.0/(k+2));
                                double hkp1;
                                if(temp > 0.1){
                                    hkp1 = absh/temp;
                                }else{
                                    hkp1 = 10*absh;           
                                }
                                if(hkp1 > hopt){
                                    hopt = hkp1; kopt = k+1;
                                }
                            }
                            // Only an increase is applied here; decreases happen through
                            // rejections.
                            if(hopt > absh){
                                absh = hopt;
                                if(k != kopt){
                                    k = kopt;
                                }
                            }
                        }
                        
                        // Advance the integration one step.
                        time = tnew;
                        // A clone, so later changes to ynew do not alias the state.
                        y = ynew.clone(); 
                        // Zero the differences of the components that were clamped to zero.
                        if(NNreset_dif){
                            // Zeroing every difference row for clamped components keeps the
                            // predictor from carrying the negative trend forward.
                            if(constraint.allConstrained()){
                                for(int i = 0 ; i < NNidx.length ; i++){
                                    if(NNidx[i]){
                                       for(int j = 0 ; j < BDFIntegrator.MAX_ORDER + 2 ; j++){
                                           dif[j][i] = 0;
                                       }
                                    }
                                }
                            }else{
                                int[] indices = constraint.getConstrainedIndices();
                                for(int i = 0 ; i < NNidx.length ; i++){
                                    if(NNidx[i]){
                                       for(int j = 0 ; j < BDFIntegrator.MAX_ORDER + 2 ; j++){
                                           dif[j][indices[i]] = 0;
                                       }
                                    }
                                }
                            }
                        }
                        // The Jacobian was taken at an earlier point, so a slow Newton iteration
                        // will refresh it first.
                        Jcurrent = false;        
                    }else{
                        // Stop and handle event if required (don't step past an event).
                            if(detection != null){
                                // The handler receives the triggered indices and returns the
                                // post-event state, which becomes y for integrate and the next
                                // solve.
                                eventHandler.eventOccured(detection.getIndices());
                                ynew = eventHandler.performEvents();
                            }
                            time = tnew;
                            y = ynew.clone(); 
                            // Leaves the step loop; done is already true, so the outer condition
                            // would end it too.
                            break;
                    }
                }
                // Counters are cumulative, so each message reports totals over all solve calls so
                // far.
                if(printStatistics) {
                	StatisticsStiffVariableSolverMessage stats = new StatisticsStiffVariableSolverMessage(statistics[0], statistics[1], statistics[2], statistics[3], statistics[4], statistics[5]);
                	log(stats);
                }
			}finally{
                // Runs whether stepping finished or threw, so the solver's resources are released
                // each time.
                if(umf != null){
                    umf.free();
                    umf = null;
                }
			}
		}

		/**
		 * Estimates a starting step from first- and second-derivative sizes relative to the
		 * weighted state. It reads the fields time and y, so solve must set them to t0 and y0
		 * before calling it.
		 */
		private final double computeInitialStep(double hmax, double[] yp, double normy, double htspan, int neq,
				double tdir, double[] threshold, double[] f0, final IJacobian<?> numjac, double hmin, final double[] initialCondition) {
		    double rh = 0;
		    for(int i = 0 ; i < neq ; i++){
		        rh = Math.max(rh, Math.abs(yp[i]/Math.max(Math.abs(initialCondition[i]), threshold[i])));
		    }
		    // Example: relTol = 1e-3 gives 0.8 * sqrt(relTol) ≈ 0.0253; a weighted slope of 1 then
		    // gives rh ≈ 39.5 and absh ≈ 0.0253 when hmax and htspan are at least 1.
		    rh/=(0.8*Math.sqrt(this.relTol));
            double absh = Math.min(hmax,htspan);
            if(absh*rh > 1){
                absh = 1/rh;
            }
            absh = Math.max(absh,hmin);
            // This first estimate only sets the probe interval below; absh is recomputed from
            // scratch afterwards.
            final double h = tdir*absh;    
		    // Estimate the time increment.
            final double tdel = time + 
                tdir*Math.min(Math.sqrt(Math.ulp(1.0))*Math.max(Math.abs(time),Math.abs(time+h)),absh) 
                - time;
            // Evaluate the derivative at tdel.
            final double[] f1 = ode.feval(time+tdel,y);
            // At time 0 the increment is about 1.49e-8 * absh, small enough for a finite
            // difference in t.
            statistics[NFEVALS]++;
            final double[] dfdt = new double[neq];
            // Estimate the second derivative.
            for(int i = 0 ; i < neq ; i++){
                // Finite-difference time derivative of f, to which the Jacobian and yp are folded
                // in by MatrixUtil.mxvpv.
                dfdt[i] = (f1[i] - f0[i]) /tdel;
            }
            MatrixUtil.mxvpv((SparseMatrix)numjac.getJacobian(), yp, dfdt);
            rh = 0;
            for(int i = 0 ; i < neq ; i++){
                rh = Math.max(rh, Math.abs(dfdt[i]/Math.max(Math.abs(initialCondition[i]),threshold[i])));
            }
            
            // Example: weighted second derivative 2 and relTol 1e-3 give 1.25 * sqrt(1000) ≈ 39.5,
            // so a cap of 1 becomes absh ≈ 0.0253.
            rh = 1.25*Math.sqrt(0.5*rh/this.relTol);
            absh = Math.min(hmax,htspan);
            if(absh*rh > 1){
                absh = 1/rh;
            }
            // The result never falls below hmin, which may exceed hmax if the user minimum is
            // large.
            absh = Math.max(absh,hmin);
            return absh;
        }

		/**
		 * Chooses the sparse solver by the JVM data model property: "64" selects KLU, anything
		 * else, including a missing property, selects UMF.
		 */
		private  ILinearSystemSolver createLinearSystemSolver(){
		    String arch = System.getProperty("sun.arch.data.model");
		    if("64".equals(arch)){
		        return new KLU();
		    }else{
		        return new UMF();
		    }
		}
		
		/**
		 * Builds I + d * J on a copy of the Jacobian; solve passes d = -hinvGak to get the Newton
		 * iteration matrix. The loop over columns assumes a square matrix.
		 */
		private CCSMatrix createFactors(double d, CCSMatrix dfdySparse) {
            CCSMatrix miter = (CCSMatrix) dfdySparse.copy();
            miter = (CCSMatrix) miter.multiply(d);
            int n = miter.columns();
            for (int i = 0; i < n ; i++) {
                double value = miter.get( i, i) + 1.0;
                miter.set(i, i,value);
            }
            return miter;
        }

		

		// Rescales the backward differences for a change of step size.
		private  void difRU(double absh, double[][] difU, int neq , int k, int maxk, double abshlast,double[][] dif) {
		    double[][] difRU = new double[maxk][maxk];
		    // use recurrence relation since U is constant ...
		    for(int i = 0 ; i < maxk ; i++){
		        // First row of the ratio matrix is -(i+1) * rho with rho = absh / abshlast, e.g.
		        // rho = 0.5 gives -0.5, -1, -1.5, -2, -2.5.
		        difRU[0][i] = -(i+1.0)*(absh/abshlast);
		    }
            // Each row follows from the one above by a factor (i - (j+1) * rho) / (i+1), e.g. with
            // rho = 0.5 the first entry of row 1 is -0.5 * 0.5 / 2 = -0.125.
            for(int i = 1 ; i < maxk ; i++){
                for(int j = 0 ; j < maxk ; j++){
                    difRU[i][j] = difRU[i-1][j]*(i-(j+1.0)*(absh/abshlast))/(1+i);
                }
            
            }
		    // Only the leading k-by-k block of the product is used below.
		    difRU = MatrixUtil.mxm(difRU, difU);
			// For k == 1 only difU[0][0] = -1 meets row 0, so dif[0] is scaled by rho: halving the
			// step halves the first difference.
			if(k == 1){
		        for(int i = 0 ; i < neq ; i++){
		            dif[0][i]*=difRU[0][0];
		        }
		    }else{
		        double[][] difRUtmp = new double[k][];
                double[][] diftmp = new double[k][];
                for(int i = 0 ; i < k ; i++){
                    diftmp[i] = dif[i];
                    difRUtmp[i] = Arrays.copyOf(difRU[i], k);
                }
                // The result of MatrixUtil.mtxm_t replaces the first k rows of dif with new
                // arrays; higher rows stay unchanged.
                diftmp = MatrixUtil.mtxm_t(diftmp, difRUtmp);
                for(int i = 0 ; i < k ; i++){
                    dif[i] = diftmp[i];
                }
		    }		    
		}

		private void log(ISolverMessage message) {
			if(log.size()<MAXIMUM_LOG_SIZE){
				this.log.add(message);
			}
		}
		
		

		/**
		 * Returns the live list, not a copy.
		 */
		@Override
		public List<ISolverMessage> getLogEntries() {
			return log;
		}

		/**
		 * Totals since construction, one line per counter.
		 */
		@Override
		public String getStatistics() {
			StringWriter w = new StringWriter();
			PrintWriter out = new PrintWriter(w);
			out.printf("%d successful steps\n",this.statistics[NSTEPS]);
			out.printf("%d failed attempts\n",this.statistics[NFAILED]);
			out.printf("%d function evaluations\n",this.statistics[NFEVALS]);
			out.printf("%d partial derivatives\n",this.statistics[NPDS]);
			out.printf("%d LU decompositions\n",this.statistics[NDECOMPS]);
			out.printf("%d solutions of linear systems\n",this.statistics[NSOLVES]);
			return w.toString();
		}

		@Override
		public double getTime() {
			return time;
		}

		/**
		 * Returns a copy, unlike getY.
		 */
		@Override
		public double[] getStateVector() {
			return y != null ? y.clone() : null;
		}

		/**
		 * Sets the volatile flag read by the step and segment loops and forwards it to the
		 * Jacobian; the current step still finishes.
		 */
		@Override
		public void abort() {
			stopFlag = true;
			if(jacobian != null){
				jacobian.setStopFlag(stopFlag);
			}
		}

		/**
		 * store the output for the integration 
		 *
		 * @param tnew the t new
		 * @param ynew the y new
		 * @param terminatedByEvent the terminated by event stop flag
		 * @param tdir the t dir
		 * @param done the done flag
		 */
		private final void storeResults(final double tnew, final double[] ynew,final EventDetector.EventDetection terminatedByEvent, double tdir, boolean done){
			// tdir is passed in and used here instead of the field; all three modes call
			// acceptedFcn for the new point.
			switch (outputMode) {
			// Writes every accepted point, except the one ending a solve call while
			// storeFinalValue is false.
			case Accepted:
				if(!done || this.storeFinalValue){
					this.writer.write(tnew, ynew);
				}
				ode.outputFcn(tnew, ynew);
				ode.acceptedFcn(tnew, ynew);
				break;
			case All: 
				// Writes each output point the step has reached or passed, interpolated unless it
				// coincides with tnew, and then the step point itself.
				while( this.tspanCursor <= tspan.length && tdir*(tnew - tspan[tspanCursor-1]) >= 0 ){
					if(tspan[tspanCursor-1]!=tnew){
						double[] yinterp = this.interpolator.yinterp(tspan[tspanCursor-1], tnew, ynew);
						writer.write(tspan[tspanCursor-1], yinterp);
						this.ode.outputFcn(tspan[tspanCursor-1], yinterp);
						this.ode.acceptedFcn(tspan[tspanCursor-1], yinterp);
					}
					tspanCursor++;
				}
				if(!done || this.storeFinalValue){
					writer.write(tnew, ynew);
				}
				ode.outputFcn(tnew, ynew);
				ode.acceptedFcn(tnew, ynew);
				break;
			// Writes only output points, plus the event point when an event ended the step.
			case Specified:
				while( this.tspanCursor <= tspan.length ){
					if(tdir*(tnew - tspan[tspanCursor-1]) >= 0){
						if(tspan[tspanCursor-1]==tnew){
							// An output point equal to tnew is written if the step does not end
							// the call, if final values are stored, or if more output points
							// follow.
							if((!done || this.storeFinalValue) || tspanCursor < tspan.length){
								this.writer.write(tnew, ynew);
							}
							this.ode.outputFcn(tnew, ynew);
						}else{
							// An output point passed inside the step is interpolated from the
							// current differences.
							double[] yinterp = this.interpolator.yinterp(tspan[tspanCursor-1], tnew, ynew);
							writer.write(tspan[tspanCursor-1], yinterp);
							this.ode.outputFcn(tspan[tspanCursor-1], yinterp);
							this.ode.acceptedFcn(tspan[tspanCursor-1], yinterp);
						}
						tspanCursor++;
						continue;
					}
					// With no output point reached, an event point is still written so the event
					// state is recorded.
					if(terminatedByEvent != null){
						if((!done || this.storeFinalValue)){
							this.writer.write(tnew, ynew);
						}
						this.ode.outputFcn(tnew, ynew);
					}
					break;
				}
				ode.acceptedFcn(tnew, ynew);
				break;
			default: break;
			}
		} 
		/**
		 * update the absolute tolerance vector according to the actual state vector.
		 *
		 * @param y the state vector
		 * @param threshold the threshold array
		 */
		private void updateAbsTol(double[] y, double[] threshold) {
			for(int i = 0 ; i < abstol.length ; i++ ){
				// Each tolerance only grows, to relTol times the component's magnitude, and
				// threshold is kept equal to abstol / relTol. Example: y = 5, relTol = 1e-3 raises
				// abstol 1e-6 to 5e-3 and threshold to 5.
				abstol[i] = Math.max(abstol[i], relTol*Math.abs(y[i]));
				threshold[i] = abstol[i] / relTol;
			}
		}

		@Override
		public boolean isAborted() {
			return stopFlag;
		}

		/**
		 * Returns the internal array, which updateAbsTol may change.
		 */
		public double[] getAbstol() {
			return abstol;
		}

		public boolean isAutoUpdateAbsTol() {
			return autoUpdateAbsTol;
		}

		public boolean isBdf() {
			return bdf;
		}

		public double getMaxStepSize() {
			return maxStepSize;
		}

		public double getMinStepSize() {
			return minStepSize;
		}

		public double getInitialStepSize() {
			return initialStepSize;
		}

		public int getMaxConsecutiveMinStep() {
			return maxConsecutiveMinStep;
		}

		public PositiveConstraint getConstraint() {
			return constraint;
		}

		public IJacobian<?> getJacobian() {
			return jacobian;
		}

		public EOutputMode getOutputOption() {
			return outputMode;
		}

		public double getRelTol() {
			return relTol;
		}

		public double[] getOutputTimes() {
			return outputTimes;
		}

		public boolean isStoreFinalValue() {
			return storeFinalValue;
		}

		public boolean isStoreInitialCondition() {
			return storeInitialCondition;
		}

		public double[] getTspan() {
			return tspan;
		}

		/**
		 * Returns the internal array, not a copy.
		 */
		public double[] getY() {
			return y;
		}

	    
	/**
	 * Fluent builder; unset step sizes become automatic and unset tolerances and writer get
	 * defaults in build.
	 */
	public static class BDFIntegratorBuilder implements IODEIntegratorBuilder<BDFIntegratorBuilder>{

		private final ODE ode;
		private double[] absTol;
		private int dimension;
		public static final double DEFAULT_ABS_TOL = 1.e-6;
		public static final double DEFAULT_REL_TOL = 1.e-3;
		public static final double DEFAULT_INITIAL_STEP = IMetadataConstants.D_AUTO;
		public static final double DEFAULT_MIN_STEP = IMetadataConstants.D_AUTO;
		public static final double DEFAULT_MAX_STEP = IMetadataConstants.D_AUTO;
		private double relTol;
		private ODEWriter writer;
		private IJacobian<SparseMatrix> jacobian;
		private PositiveConstraint positiveConstraints;
		private IEvent eventHandler;
		private double[] outputTimes;
		private double[] discreteTimePoints;
		private Double initialStep;
		private Double minStep;
		private Double maxStep;
		private boolean autoUpdateAbsTol;
		private int maxConsecutiveMinStep;
		private EOutputMode outputMode;
		private boolean statistics;
		
		/**
		 * Defaults: relTol 1e-3, Accepted output, no absTol auto-update, and a warning after one
		 * step at hmin.
		 */
		public BDFIntegratorBuilder(ODE ode,int dimension){
			this.ode = ode;
			this.dimension = dimension;
			this.relTol = DEFAULT_REL_TOL;
			this.autoUpdateAbsTol = false;
			this.outputMode = EOutputMode.Accepted;
			this.maxConsecutiveMinStep = 1;
		}
		
		public BDFIntegratorBuilder statistics(boolean statistics){
			this.statistics = statistics;
			return this;
		}
		
		public BDFIntegratorBuilder timeSpan(double[] timeSpan){
			this.outputTimes = timeSpan;
			return this;
		}
		
		public BDFIntegratorBuilder absTol(double[] absTol){
			this.absTol = absTol;
			return this;
		}
		
		/**
		 * Expands a scalar to one value per component using the dimension given at construction.
		 */
		public BDFIntegratorBuilder absTol(double absTol){
			this.absTol = ArrayUtil.create(absTol, dimension);
			return this;
		}
		
		public BDFIntegratorBuilder autoUpdateAbsTol(boolean autoUpdateAbsTol){
			this.autoUpdateAbsTol = autoUpdateAbsTol;
			return this;
		}
		
		public BDFIntegratorBuilder relTol(double relTol){
			this.relTol = relTol;
			return this;
		}
		
		public BDFIntegratorBuilder minStepSize(double minStep){
			this.minStep = minStep;
			return this;
		}
		
		public BDFIntegratorBuilder maxStepSize(double maxStep){
			this.maxStep = maxStep;
			return this;
		}
		
		public BDFIntegratorBuilder initialStepSize(double initialStep){
			this.initialStep = initialStep;
			return this;
		}
		
		public BDFIntegratorBuilder setMaxConsecutiveMinStep(int maxConsecutiveMinStep){
			this.maxConsecutiveMinStep = maxConsecutiveMinStep;
			return this;
		}
		
		public BDFIntegratorBuilder allPositive(){
			this.positiveConstraints = new PositiveConstraint(true);
			return this;
		}
		
		public BDFIntegratorBuilder eventHandler(IEvent handler){
			this.eventHandler = handler;
			return this;
		}
		
		/**
		 * Null or empty clears the constraint; a list as long as the dimension constrains every
		 * component.
		 */
		public BDFIntegratorBuilder setPositiveStates(int[] states){
			if(states == null || states.length == 0){
				this.positiveConstraints = null;
			}else if(states.length == this.dimension){
				return this.allPositive();
			}else{
				this.positiveConstraints = new PositiveConstraint(states);
			}
			return this;
		}
		
		public BDFIntegratorBuilder writer(ODEWriter writer) {
			this.writer = writer;
			return this;
		}

		public BDFIntegratorBuilder jacobian(IJacobian<SparseMatrix> jacobian) {
			this.jacobian = jacobian;
			return this;
		}
		/**
		 * Builds a numerical Jacobian over the given pattern and column grouping for the unwrapped
		 * ODE; build re-points it when a constraint wraps the ODE.
		 */
		public BDFIntegratorBuilder jacobian(SparseMatrix pattern,int[] grouping) {
		    this.jacobian = new SparseNumericalJacobian(ode, this.dimension, this.dimension, pattern, grouping);
			return this;
		}

		public BDFIntegratorBuilder outputTimes(double[] outputTimes) {
			this.outputTimes = outputTimes;
			return this;
		}
		
		public BDFIntegratorBuilder outputTimes(double startTime, double endTime) {
			this.outputTimes = new double[]{startTime,endTime};
			return this;
		}
		
		public BDFIntegratorBuilder outputMode(EOutputMode outputMode){
			this.outputMode = outputMode;
			return this;
		}

		public BDFIntegratorBuilder  discreteTimePoints(double[] discreteTimePoints) {
			this.discreteTimePoints = discreteTimePoints;
			return this;
		}

		/**
		 * Fills defaults, wraps the ODE when positivity is requested and converts unset or -1.0
		 * step sizes to automatic before constructing the integrator.
		 */
		@Override
		public BDFIntegrator build() {
	        if(this.absTol == null){
	        	this.absTol(DEFAULT_ABS_TOL);
	        }
			if(this.writer == null){
				this.writer = new ODENoLimitMemoryWriter(this.dimension);
			}
			final ODE ode;
			if(this.positiveConstraints != null){
				ode = new PositiveConstraintWrapper(this.ode, this.positiveConstraints );
				// A numerical Jacobian must evaluate the wrapped ODE, or its differences would not
				// match the equations being solved.
				if(this.jacobian instanceof INumericalJacobian){
				    ((INumericalJacobian)this.jacobian).setODE(ode);
				}
			}else{
				ode = this.ode;
			}
			if(this.maxStep == null || this.maxStep == -1.0 ){
			    this.maxStep = IMetadataConstants.D_AUTO;
			}
			if(this.minStep == null || this.minStep == -1.0){
			    this.minStep = IMetadataConstants.D_AUTO;
			}
			if(this.initialStep == null || this.initialStep == -1.0){
			    this.initialStep = IMetadataConstants.D_AUTO;
			}
			return new BDFIntegrator(this.absTol,this.eventHandler, this.maxStep,this.minStep,this.initialStep,
					this.positiveConstraints,this.jacobian,ode,this.relTol,this.outputTimes, this.discreteTimePoints,this.writer,
					this.autoUpdateAbsTol,this.maxConsecutiveMinStep,this.outputMode,this.statistics);
		}
		
		
	}

	/**
	 * Dense output over the step just taken, from the backward differences the integrator
	 * currently holds; results are valid only until the next step changes dif, k or h.
	 */
	public class BDFInterpolator implements IInterpolator{

		/**
		 * Array form: evaluates several times at once against the same step.
		 */
		@Override
		public double[][] yinterp(double[] tinterp, double tnew, double[] ynew) {
			double[][] dif = BDFIntegrator.this.dif;
			int k = BDFIntegrator.this.k;
			double h = BDFIntegrator.this.h;
			int neq = ynew.length;
			int ntinterp = tinterp.length;
			double[][] yinterp = new double[ntinterp][];
			double[] s = new double[ntinterp];
			for(int i = 0 ; i < ntinterp ; i++){
			    // s is the offset from tnew in units of h, e.g. 0 at tnew and -1 one step back.
			    s[i] = (tinterp[i] - tnew) / h;
			    yinterp[i] = ynew.clone();
			}
			if(k == 1){
			    double[] dif0 = dif[0];
			    for(int i = 0 ; i < ntinterp ; i++){
			        double si = s[i];
			        for(int j = 0 ; j < neq ; j++){
			            yinterp[i][j] += dif0[j] * si;
			        }
			    }
			}else{
			    // Row i holds the weight for dif[i]: the first is s, then each is the previous
			    // times (s+i)/(i+1); e.g. s = -0.5 gives -0.5 and -0.375.
			    double[][] cumprodS = new double[k][ntinterp];
			    cumprodS[0] = s.clone();
			    for(int i = 1 ; i < k ; i++){
	                cumprodS[i] = cumprodS[i-1].clone();
	                for(int j = 0 ; j < ntinterp ; j++){
	                    cumprodS[i][j] *= (s[j]+i) / (i+1);
	                }
	            }
			    double[][] diftmp = new double[k][neq];
			    for(int i = 0 ; i < k  ; i++){
                    diftmp[i] = dif[i];
                }
			    // yinterp already holds ynew, and the weights with the first k differences go to
			    // MatrixUtil.mtxm_tpm together with it.
			    MatrixUtil.mtxm_tpm(diftmp, cumprodS, yinterp);
			}
			// Interpolated values obey the same positivity constraint as the accepted steps.
			if(constraint != null){
			    for(int i = 0 ; i < ntinterp ; i++){
			        constraint.constrain(yinterp[i]);
			    }
			}
			return yinterp;
		
		}

		/**
		 * Single-time form of the same weighted sum of differences.
		 */
		@Override
		public double[] yinterp(double tinterp, double tnew, double[] ynew) {
			double[][] dif = BDFIntegrator.this.dif;
	         int k = BDFIntegrator.this.k;
	         double h = BDFIntegrator.this.h;
	         
	         int neq = ynew.length;
	         double s = (tinterp - tnew) / h;   // Interpolate y val.
	         double[] yinterp = ynew.clone();
	         if(k == 1){
	             double[] dif0 = dif[0];
	             for(int j = 0 ; j < neq ; j++){
	                 yinterp[j] += dif0[j] * s;
	             }
	             
	         }else{
	             // Weights follow the same product rule as the array form, one per difference row.
	             double[] cumprodS = new double[k];
	             cumprodS[0] = s;
	             for(int i = 1 ; i < k ; i++){
	                 cumprodS[i] = cumprodS[i-1] * (s+i) / (i+1);
	             }
	             double[][] diftmp = new double[k][];
	             for(int i = 0 ; i < k  ; i++){
                     diftmp[i] = dif[i];
                 }
	             MatrixUtil.mtxm_tpm(diftmp, cumprodS, yinterp);               
	         }
	         // Applies the constraint to the interpolated state, as the array form does.
	         if(constraint != null){
	                constraint.constrain(yinterp);
	         }
	         return yinterp;
		}
			
	}

	
	
}
