package se.belbezo.math.ode.solvers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.la4j.matrix.dense.Basic2DMatrix;
import org.la4j.matrix.sparse.CCSMatrix;

import se.belbezo.math.jampack.JampackException;
import se.belbezo.math.jampack.Solve;
import se.belbezo.math.jampack.Zludpp;
import se.belbezo.math.jampack.Zmat;
import se.belbezo.math.ode.AbstractVariableStepSolver;
import se.belbezo.math.ode.CompressedColumns;
import se.belbezo.math.ode.ODE;
import se.belbezo.math.ode.ODEWriter;
import se.belbezo.math.ode.ODEZero;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.ode.solvers.interpolation.NtrpRADAU5;
import se.belbezo.math.ode.solvers.message.SingularMatrixWarningMessage;
import se.belbezo.math.ode.solvers.message.StatisticsRadau5SolverMessage;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.umfpack.ILinearSystemSolver;
import se.belbezo.math.umfpack.UMFC;

/**
 * Radau IIA method of order 5 (three-stage implicit Runge-Kutta method) for stiff ODEs,
 * based on RADAU5 by E. Hairer and G. Wanner, see "Solving Ordinary Differential
 * Equations II: Stiff and Differential-Algebraic Problems".
 *
 * <p>The step size is controlled by an embedded error estimate, the stage equations
 * are solved with a simplified Newton iteration using one real and one complex
 * linear system.
 */

public class RADAU5 extends AbstractVariableStepSolver {

    /** Define serial version UID */
    private static final long serialVersionUID  = 1L;

    // Indices into the statistics array
    private static final int NSTEPS   = 0;  // steps
    private static final int NFAILED  = 1;  // failed steps
    private static final int NFEVALS  = 2;  // f-evals
    private static final int NACCPT   = 3;  // accepted
    private static final int NPDS     = 4;  // partial deriv
    private static final int NDECOMPS = 5;  // LU decomp
    private static final int NSOLVES  = 6;  // solutions of linear systems
    /**
     * The array is reset at the start of each solve and is not serialized.
     */
    private transient int[] statistics = new int[7];
    private int max_newt = 7;       // maxiterion in Newtons
    private double thet  = 1.0e-3;  // jacobian reevaluation if theta greater than thet
    // Newton tolerance requested by the user; computed from the tolerances if not positive
    private double fnewttry   = 0.0; // iterate tolerance for Newton.

    private static final boolean Pred    = true;  // use starting values
    private static final boolean start_n = false; // if first step in a run
    private static final int nmax = 100000;       // maximal number of steps
    private static final double safe  = 0.9;      // stepsize safety

    // Transformation matrix T and its inverse TI for the Radau IIA coefficient matrix
    private static final double T11   =   0.09123239487089295;
    private static final double T12   =  -0.1412552950209542;
    private static final double T13   =  -0.030029194105147424;
    private static final double T21   =   0.241717932707107;
    private static final double T22   =   0.20412935229379994;
    private static final double T23   =   0.3829421127572619;
    private static final double T31   =   0.966048182615093;
    private static final double TI11  =   4.325579890063155;
    private static final double TI12  =   0.33919925181580984;
    private static final double TI13  =   0.5417705399358749;
    private static final double TI21  =  -4.178718591551905;
    private static final double TI22  =  -0.32768282076106237;
    private static final double TI23  =   0.47662355450055044;
    private static final double TI31  =  -0.5028726349457868;
    private static final double TI32  =   2.571926949855605;
    private static final double TI33  =  -0.5960392048282249;
    private static final double sqrt6 = Math.sqrt(6.0d);
    /**
     * These are the collocation nodes, about 0.155, 0.645 and 1.
     */
    private static final double[] c   = new double[] {
            (4-sqrt6)/10,
            (4+sqrt6)/10,
            1d
    };
    private static final double c1    = c[0];
    private static final double c2    = c[1];
    private static final double c1m1  = c1 -1;
    private static final double c2m1  = c2 -1;
    private static final double c1mc2 = c1 - c2;
    /**
     * These are the weights of the embedded error estimate applied to the three stage increments.
     */
    private static final double[] e   = new double[] {
      (-13-7*sqrt6)/3,
      (-13+7*sqrt6)/3,
      (-1/3d)
    };
    private static final double eps   = Math.ulp(1.0);
    /**
     * hnew/h inside [1.0, quot2] keeps h and the current LU factors.
     */
    private static final double quot1 = 1.0d; // lower bound of hnew/h for keeping the step size
    private static final double quot2 = 1.2d; // upper bound of hnew/h for keeping the step size
    private static final double fac_lo = 5.0d;   // step size decreases at most by this factor
    private static final double fac_hi = 0.125d; // step size increases at most by 1/fac_hi
    /**
     * gamma is the real eigenvalue of the inverse Radau IIA matrix. cno is the squared modulus of
     * the matrix's complex eigenvalue, so alpha +/- i*beta is the complex pair of the inverse.
     */
    private static final double gamma0=
        (6+(Math.pow(81,(1.0/3.0)))-(Math.pow(9,(1.0/3.0))))/30;
    private static final double gamma = 1/gamma0;
    private static final double cno   =
        Math.pow(((12-(Math.pow(81,(1.0/3.0)))+(Math.pow(9,(1.0/3.0))))/60),2)+
            Math.pow((((Math.pow(81,(1.0/3.0)))+(Math.pow(9,(1.0/3.0))))*Math.sqrt(3)/60),2);
    private static final double alpha = ((12-(Math.pow(81,(1.0/3.0)))+(Math.pow(9,(1.0/3.0))))/60)/cno;
    private static final double beta  = (((Math.pow(81,(1.0/3.0)))+(Math.pow(9,(1.0/3.0))))*Math.sqrt(3)/60)/cno;

    @Override
    public void solve() throws SolverException {

        statistics = new int[7];

        // Jampack
        Zludpp lu2 = null;
        UMFC umfc = null;
        ILinearSystemSolver umf = null;

        try {

            // initialize numeric library
            if (this.isSparse())
                umfc = new UMFC();
            umf = createLinearSystemSolver();

            // init
            double h        = 0.0;
            double hopt     = 0.0;
            double hnew     = 0.0;
            double hacc     = 0.0;
            double erracc   = 0.0;
            double quot     = 0.0;
            double err      = 0.0;
            double thqold   = 0.0;
            double oldnrm   = 0.0;
            double alphaH   = 0.0;
            double betaH    = 0.0;
            double gammaH   = 0.0;
            double qt       = 0.0;
            double fnewt    = 0.0;
            double[] valt   = null;
            boolean stop    = false;

            // Get the time span
            int ntspan      = tspan.length;
            double t0       = tspan[0];
            t               = t0;
            int next        = 2;
            double tfinal   = tspan[ntspan-1];
            double tdir     = Math.signum(tfinal-t0);

            // Initialize the y variable
            y            = y0.clone();

            // Initialize some values
            int neq         = y0.length;
            double sqrtneq  = Math.sqrt(neq);
            double sqrt3neq = Math.sqrt(3.0d*neq);
            double rtol     = this.rtol;

            // Convert the tolerances to the internal ones
            double[] abstol = this.abstol.clone();
            double expm = 2.0d/3.0d;
            if (rtol > 0)  {
                for (int i=0; i<abstol.length;i++)
                    abstol[i] /= rtol;
                rtol = 0.1d*Math.pow(rtol,expm);
                for (int i=0; i<abstol.length;i++)
                    abstol[i] *= rtol;
            } else
                for (int i=0; i<abstol.length;i++)
                    abstol[i] = 0.1d*Math.pow(abstol[i],expm);

            // hmax defaults to half the span. hmin scales with |t0|, so that t + h still differs
            // from t.
            double hmax = Math.abs(0.5*(tfinal-t0));
            if (this.hmaxtry>0)
                hmax = Math.min(this.hmaxtry,hmax); // use users

            // Minimum time step
            double hmin = 16*eps*(Math.abs(t0)+1);
            if (hmintry>0)
                hmin = Math.min(Math.max(hmin,hmintry),hmax); // use users

            // get init step
            if (this.htry < 0)
                h = Math.min(1e-2,hmax);
            else
                h = Math.min(hmax,Math.max(hmin,htry));

            // Index of each variable (0 for ODEs)
            double[] index = new double[neq];

            double tolst;

            // tolerance
            if (rtol>0)
                tolst  = rtol;
            else
                tolst  = Descriptive.min(abstol);

            // fnewt
            if (fnewttry > 0d) {
                fnewt  = fnewttry;
                if (fnewt <= eps/tolst) {
                }
            } else
                fnewt  = Math.max(10.0d*eps/tolst,Math.min(0.03d,Math.pow(tolst,0.5d)));

            // cfac
            double cfac = safe*(2*max_newt+1);

            // Newton convergence factor
            double fac_con  = 1d;

            // Get the direction
            double posneg = Math.signum(tfinal-t);
            double hmaxn  = Math.min(Math.abs(hmax),Math.abs(tfinal-t));
            // This guards against a step too small to move t. h then takes the sign of the
            // integration direction.
            if (Math.abs(h) <= 10*eps)
                h = 1e-6;
            h = Math.min(Math.abs(h),hmaxn)*posneg;

            // previous step
            double h_old = h;

            // Step control flags
            boolean reject = false;
            boolean first = true;
            boolean last = false;

            // Take care of last time step
            if ((t+h*1.0001d-tfinal)*posneg >= 0) {
                h = tfinal-t; // don't step across tfinal
                last = true;
            }
            double hhfac = h;

            // first scal
            double[] scal_0 = new double[y.length];
            double[] scal = new double[y.length];
            for (int i=0; i<scal_0.length; i++)
            {
                // index is all zero, so pow(h,0) = 1 and scal equals scal_0 for any h, including
                // negative h.
                scal_0[i] = rtol * Math.abs(y[i]) + abstol[i];
                scal[i]   = scal_0[i]  /  Math.pow(h,index[i]); /* index = 0 for ODEs */
            }

            // Initialize some variables
            double[] cont0 = new double[neq];
            double[] cont1 = new double[neq];
            double[] cont2 = new double[neq];
            double[] f0 = new double[neq];
            double[] f1 = new double[neq];
            double[] f2 = new double[neq];
            double[] z0 = new double[neq];
            double[] z1 = new double[neq];
            double[] z2 = new double[neq];
            double[] w0 = new double[neq];
            double[] w1 = new double[neq];
            double[] w2 = new double[neq];

            // Initial values of the event function
            if (haveEventFcn)
                valt = event.value(t,y);

            // Output initial condition
            if (storeInitialCondition) {
                writer.write(t0,y0);
                ode.outputFcn(t0,y0);
                ode.acceptedFcn(t0,y0);
            }

            // Evaluate f at the initial point
            double[] fStart = ode.feval(t,y);
            statistics[NFEVALS]++;

            // Create numjac
            createNumjac(neq);
            statistics[NFEVALS] += numjac.dFdy(t,y,fStart,abstol);
            statistics[NPDS]++;

            // Set some flags
            boolean needNewJ  = false; // recompute the Jacobian before the next attempt
            boolean needNewLU = true;  // refactorize the iteration matrices before the next attempt
            boolean consth = false;
            boolean itfail = false;
            boolean JCurrent = true; // JCurrent = true when the jacobian belongs to the actual t,y
            int newt = 0;
            boolean done = false;

            // Main loop
            main: while (!done && statistics[NSTEPS] <= nmax && (t-tfinal)*posneg < 0 && !stopFlag) {
                hconloop: while (true)
                {
                    // The check runs before every new attempt, so repeated reductions end in an
                    // exception rather than a stalled loop.
                    if (Math.abs(h) <= hmin)
                        throw new SolverException("radau5","IntegrationTolNotMet",
                            "Failure at t="+t+".  Unable to meet integration tolerances without reducing "+
                            "the step size below the smallest value allowed ("+hmin+") at time t.");

                    // Start a new attempt with step h
                    newt = 0;
                    // fac_con is relaxed towards 1 at each new attempt. For example, 0.01 becomes
                    // about 0.025. The eps floor keeps a zero rate from letting the first Newton
                    // iteration pass without any check.
                    fac_con = Math.pow(Math.max(fac_con,eps),0.8d);
                    // theta is reset to thet. If Newton converges before any rate is measured, the
                    // test theta <= thet later lets the Jacobian be kept.
                    double theta = Math.abs(thet);
                    double newnrm = 1e30;
                    itfail = false;

                    // Attempts with the same step size data after a failed Newton iteration
                    while (true) {
                        // Every attempt counts here, including retries after a Newton failure or a
                        // rejection.
                        statistics[NSTEPS]++;
                        if (statistics[NSTEPS] > nmax)
                            throw new SolverException("radau5","MaxNumberOfSteps",
                                "Failure at t="+t+".  More than "+nmax+" steps needed to reach the final time.");

                        // Recompute the Jacobian
                        if (needNewJ) {
                            statistics[NFEVALS] += numjac.dFdy(t,y,fStart,abstol);
                            statistics[NPDS]++;
                            needNewJ = false;
                            needNewLU = true;
                            JCurrent = true;
                        }

                        // LU
                        if (needNewLU) {
                            // The same alphaH, betaH and gammaH feed the Newton right-hand sides,
                            // which keeps them consistent with the factorized matrices.
                            alphaH = alpha / h;
                            betaH  = beta  / h;
                            gammaH = gamma / h;
                            double[][] B = null;

                            // Build and factorize the real iteration matrix
                            if (this.isSparse()) { 
                                CCSMatrix dfdy = 
                                    (CCSMatrix) this.numjac.getJacobian();
                                CCSMatrix miter = createMiter(gammaH,dfdy);
                                CompressedColumns.factorize(umf, miter);
                                for (int i=0;i<neq;i++)
                                    miter.set(i,i,alphaH-dfdy.get(i,i));
                                B = new Basic2DMatrix(miter).toArray();
                            } else {
                                double[][] dfdy = 
                                    (double[][]) this.numjac.getJacobian();
                                    B = createMiter(gammaH,dfdy);
                                    // B must still hold gammaH*I - J at this call. The loop below
                                    // reuses it as alphaH*I - J.
                                    umf.factorize(B);
                                    for (int i=0;i<neq;i++)
                                        B[i][i]= alphaH-dfdy[i][i];
                            }


                            // Make complex matrix
                            double[][] Bimag = new double[neq][neq];
                            for (int i=0;i<neq;i++)
                                Bimag[i][i] = betaH;

                            // Create the complex matrix if not Sparse
                            if (!this.isSparse()) {
                                try {
                                    Zmat zB = new Zmat(B,Bimag);
                                    lu2 = new Zludpp(zB);
                                    // Warn if singular
                                    for (int i=1;i<=neq;i++) {
                                        double test = Math.sqrt(
                                            Math.pow(lu2.U.get(i,i).im,2.0)
                                            +Math.pow(lu2.U.get(i,i).re,2.0));
                                        if (test < eps)
                                        {
                                            this.log(new SingularMatrixWarningMessage("(a+i*b)*M-J",t));
                                            break;
                                        }
                                    }
                                } catch (JampackException e1) {
                                    throw new SolverException("radau5",
                                        "JampackException",e1.getMessage());
                                }
                            }
                            else {
                                umfc.factorize(B,Bimag);
                            }
                            statistics[NDECOMPS]++;
                            needNewLU = false;
                        }

                        /* Compute the starting values of the stages */
                        boolean pred = true&!first;
                        if (this.start_n)
                            pred = Pred&!first;
                        // The stages start from the previous step's continuous output,
                        // extrapolated to t + c_i*h, with cq rescaling the nodes by h/h_old. The
                        // first step has no such polynomial and starts from zero.
                        if (pred) {
                            // extrapolate the collocation polynomial of the previous step
                            double[] cq = new double[] {
                                c[0]*(h/h_old),
                                c[1]*(h/h_old),
                                c[2]*(h/h_old)
                            };
                            for (int i=0;i<neq;i++) {
                                z0[i] = cq[0]*(cont0[i]+(cq[0]-c2m1)*(cont1[i]+(cq[0]-c1m1)*cont2[i]));
                                z1[i] = cq[1]*(cont0[i]+(cq[1]-c2m1)*(cont1[i]+(cq[1]-c1m1)*cont2[i]));
                                z2[i] = cq[2]*(cont0[i]+(cq[2]-c2m1)*(cont1[i]+(cq[2]-c1m1)*cont2[i]));
                                w0[i] = TI11*z0[i]+TI12*z1[i]+TI13*z2[i];
                                w1[i] = TI21*z0[i]+TI22*z1[i]+TI23*z2[i];
                                w2[i] = TI31*z0[i]+TI32*z1[i]+TI33*z2[i];
                            }
                        } else {
                            Arrays.fill(z0, 0.0); Arrays.fill(z1, 0.0); Arrays.fill(z2, 0.0);
                            Arrays.fill(w0, 0.0); Arrays.fill(w1, 0.0); Arrays.fill(w2, 0.0);
                        }
                        // itfail is preset, so using up max_newt iterations without meeting fnewt
                        // counts as a failed attempt.
                        itfail = true;
                        newt = 1;

                        // Simplified Newton iteration
                        while (newt <= max_newt) {
                            f0 = ode.feval(t+c1*h,add(y,z0));
                            f1 = ode.feval(t+c2*h,add(y,z1));
                            f2 = ode.feval(t+h   ,add(y,z2));
                            statistics[NFEVALS] += 3;

                            // Transform the stage values with TI and build the right-hand sides
                            for (int i=0;i<neq;i++) {
                                // The stages are moved into the eigenbasis of the Radau
                                // coefficient matrix: z = TI*f, so the three coupled systems split
                                // into one real system and one complex one.
                                z0[i] = TI11*f0[i]+TI12*f1[i]+TI13*f2[i];
                                z1[i] = TI21*f0[i]+TI22*f1[i]+TI23*f2[i];
                                z2[i] = TI31*f0[i]+TI32*f1[i]+TI33*f2[i];
                            }
                            // The right-hand sides subtract the eigenvalues times the current w.
                            // The complex pair acts as (alphaH + i*betaH)*(w1 + i*w2), whose real
                            // part is alphaH*w1 - betaH*w2 and whose imaginary part is betaH*w1 +
                            // alphaH*w2.
                            for (int i=0;i<neq;i++) {
                                z0[i] -= gammaH*w0[i];
                                z1[i] -= alphaH*w1[i]-betaH*w2[i];
                                z2[i] -= betaH*w1[i]+alphaH*w2[i];
                            }
                            // x=A\b
                            z0 = umf.solve(z0);
                            if (this.isSparse())
                                umfc.solve2(z1,z2,z1,z2);
                            else {
                                try {
                                    double[][] z2tmp = new double[neq][1];
                                    double[][] z3tmp = new double[neq][1];
                                    for (int i=0;i<neq;i++) {
                                        z2tmp[i][0]=z1[i];
                                        z3tmp[i][0]=z2[i];
                                    }
                                    // Perform forward and backward substitution with the lower/upper
                                    // triangular matrices lu2.L and lu2.U.
                                    Zmat tmp = Solve.aib(lu2.U,Solve.aib(lu2.L,new Zmat(z2tmp,z3tmp)));
                                    // reassign
                                    for (int i=0;i<neq;i++) {
                                        z1[i] = tmp.getRe()[i][0];
                                        z2[i] = tmp.getIm()[i][0];
                                    }
                                } catch (JampackException e1) {
                                    throw new SolverException("radau5",
                                        "JampackException",e1.getMessage());
                                }
                            }

                            // Update number of linear solves
                            statistics[NSOLVES]++;

                            // Scaled norm of the Newton increment
                            newnrm = 0.00;
                            // This is the RMS of the scaled increment over all 3*neq stage
                            // components.
                            for (int j=0; j<neq; j++) {
                                scal[j]    = scal_0[j] / Math.pow(h,index[j]);
                                newnrm     = newnrm + (z0[j]*z0[j]+z1[j]*z1[j]+z2[j]*z2[j]) / (scal[j]*scal[j]);
                            }
                            newnrm = Math.sqrt(newnrm)/sqrt3neq;
                            // The convergence rate theta is estimated only for 1 < newt <
                            // max_newt. With max_newt below 3 it keeps its starting value. From
                            // the third iteration on it is the geometric mean of the last two
                            // ratios.
                            if ((newt > 1)&(newt < max_newt)) {
                                double thq = newnrm / oldnrm;
                                if (newt == 2)
                                    theta = thq;
                                else
                                    theta = Math.sqrt(thq*thqold);
                                thqold = thq;
                                if (theta < 0.99d) {
                                    // dyth predicts the increment norm left after the remaining
                                    // iterations, relative to fnewt. If it is at least 1, Newton
                                    // is not expected to converge in time, so h shrinks at once.
                                    // For example, with max_newt = 7, newt = 2 and qnewt = 20,
                                    // hhfac = 0.8*20^(-1/8), which is about 0.55.
                                    fac_con  = theta / (1.0d-theta);
                                    double dyth = fac_con*newnrm*Math.pow(theta,max_newt-1-newt)/fnewt;
                                    if (dyth >= 1.0) {
                                        double qnewt = Math.max(1e-4,Math.min(20.0,dyth));
                                        hhfac = 0.8*Math.pow(qnewt,-1.0/(4+max_newt-1-newt));
                                        h = hhfac*h;
                                        itfail = true;
                                        break;
                                    }
                                } else {
                                    // Newton iteration diverges
                                    itfail = true;
                                    break;
                                }
                            }
                            // The floor at eps keeps the next ratio newnrm/oldnrm finite when an
                            // increment is exactly zero.
                            oldnrm = Math.max(newnrm,eps);
                            add(w0,z0,w0);
                            add(w1,z1,w1);
                            add(w2,z2,w2);

                            // Reassign
                            for (int i=0; i<neq; i++) {
                                // This transforms back to stage increments, z = T*w. Row three
                                // uses only T31 and w1, so the third row of T is (T31, 1, 0). z2
                                // is the increment at c = 1 and becomes the step's update of y.
                                z0[i] = T11*w0[i]+T12*w1[i]+T13*w2[i];
                                z1[i] = T21*w0[i]+T22*w1[i]+T23*w2[i];
                                z2[i] = T31*w0[i]+w1[i];
                            }

                            // Check that the error has converged
                            if (fac_con * newnrm <= fnewt) {
                                itfail = false; break;
                            }

                            // Increment
                            newt++;
                        }

                        // Itfail
                        if (itfail) {
                            reject = true;
                            last = false;
                            if (theta >= 0.99) {
                                h = h/2;
                                hhfac = 0.5d;
                            }
                            if (JCurrent) {
                                needNewJ = false;
                                needNewLU = true;
                            } else {
                                needNewJ = true;
                                needNewLU = true;
                            }
                            continue hconloop;
                        }

                        // Error estimation - note that we want the value from the last iteration.
                        double[] temp = new double[neq];
                        for (int i=0; i<neq; i++)
                            temp[i] = (z0[i]*e[0] + z1[i]*e[1] + z2[i]*e[2])/h;
                        for (int j=0; j<neq; j++)
                            scal[j] = scal_0[j] / Math.pow(h,index[j]);
                        double[] err_v = umf.solve(add(fStart,temp));
                        err = 0.0d;
                        for (int i=0; i<neq; i++)
                            err += err_v[i]*err_v[i] / (scal[i]*scal[i]);
                        err = Math.sqrt(err);
                        err = Math.max(err/sqrtneq,1e-10);

                        // Check the error values.
                        if ((err >= 1.0) & (first|reject)) {
                            err_v = ode.feval(t,add(y,err_v));
                            statistics[NFEVALS]++;
                            err_v = umf.solve(add(err_v,temp));
                            err = 0.0d;
                            for (int i=0; i<neq; i++)
                                err += err_v[i]*err_v[i] / (scal[i]*scal[i]);
                            err = Math.sqrt(err);
                            err = Math.max(err/sqrtneq,1e-10);
                        }

                        // Compute the new stepsize h_new. h has not been altered yet
                        double factmp = Math.min(safe,cfac/(2*max_newt+newt));
                        // quot is clamped to [fac_hi, fac_lo], so hnew lies between h/5 and 8*h.
                        // For example, err = 1 and newt = 1 give hnew = 0.9*h.
                        quot  = Math.max(fac_hi,Math.min(fac_lo,Math.pow(err,0.25)/factmp));
                        hnew  = h / quot;

                        // Accepted?
                        if (err <= 1.0) {
                            if (autoupdateabstol)
                                ;
                            first = false;
                            statistics[NACCPT]++;

                            // Gustafsson's predictive controller for the step size selection.
                            if (statistics[NACCPT] > 1) {
                                double facgus = (hacc/h)*Math.pow(Math.pow((err),2)/erracc,0.25)/safe;
                                facgus = Math.max(fac_hi,Math.min(fac_lo,facgus));
                                quot = Math.max(quot,facgus);
                                hnew = h / quot;
                            }
                            hacc   = h;
                            // erracc is floored at 1e-2 so that a near-zero error cannot blow up
                            // the next facgus.
                            erracc = Math.max(1.0e-2,err);

                            // output arguments
                            double told = t;
                            // yold is copied before y is updated in place. The event search needs
                            // both endpoints.
                            h_old = h;      // Copy h
                            t = t + h;      // Move time ahead
                            double[] yold = y.clone();
                            add(y,z2,y);

                            // Compute the coefficients of the continuous output
                            for (int i=0; i<neq; i++) {
                                cont2[i] = z0[i]/c1;
                                cont1[i] = (z0[i] - z1[i])/c1mc2;
                                cont0[i] = (z1[i] - z2[i])/c2m1;
                                cont2[i] = (cont1[i]-cont2[i])/c2;
                                cont1[i] = (cont1[i] - cont0[i])/c1m1;
                                cont2[i] = cont1[i] - cont2[i];
                            }
                            double tnew = t;

                            // EventFunction
                            if (haveEventFcn) {
                                List<Double> tout = new ArrayList<>();
                                List<double[]> yout = new ArrayList<>();
                                List<Integer> iout = new ArrayList<>();
                                stop = ODEZero.eval(ntrp,event,valt,told,yold,t,y,t0,tout,yout,iout,h,cont0,cont1,cont2);
                                // An event that stops the run replaces t and y by the last event
                                // point. done then ends the main loop after this step's output.
                                if (stop) {
                                    t = tout.get(tout.size()-1);
                                    y = yout.get(yout.size()-1).clone();
                                    h = t-told;
                                    tnew = t;
                                    done = true;
                                }
                            }

                            // Output the arguments
                            switch (this.outputOption) {
                            case RefinedOutput:
                                // refine-1 interior points are spaced evenly. For example, refine
                                // = 4 writes at 1/4, 1/2 and 3/4 of the step.
                                if (this.refine > 1) {
                                    for (int i=0;i<refine-1;i++) {
                                        double tref = (told+(tnew-told)*(i+1d)/refine);
                                        double[] yinterp = ntrp.yinterp(tref,0,null,t,y,new Object[]{h,cont0,cont1,cont2});
                                        writer.write(tref,yinterp);
                                        ode.outputFcn(tref, yinterp);
                                        ode.acceptedFcn(tref,yinterp);
                                    }
                                    if (!done||!last||storeFinalValue) {
                                        writer.write(tnew, y);
                                    }
                                    ode.outputFcn(tnew,y);
                                    ode.acceptedFcn(tnew,y);
                                    break;
                                }
                                if (!done||!last||storeFinalValue) {
                                    writer.write(tnew, y);
                                }
                                ode.outputFcn(tnew, y);
                                ode.acceptedFcn(tnew,y);
                                break;
                            case AdditionalOutput:
                                // next is a 1-based position in tspan and starts at 2, since
                                // tspan[0] is t0. Every tspan point passed by this step is
                                // interpolated. An exact hit is skipped because the step end is
                                // written below.
                                for (; next<=ntspan; next++) {
                                    if (tdir*(tnew-tspan[next-1])<0)
                                        break;
                                    if (tspan[next-1]==tnew)
                                        continue;
                                    double[] yinterp = ntrp.yinterp(tspan[next-1],
                                        0,null,t,y,new Object[]{h,cont0,cont1,cont2});
                                    writer.write(tspan[next-1], yinterp);
                                    ode.outputFcn(tspan[next-1], yinterp);
                                    ode.acceptedFcn(tspan[next-1],yinterp);
                                }
                                if (!done||!last||storeFinalValue) {
                                    writer.write(tnew, y);
                                }
                                ode.outputFcn(tnew, y);
                                ode.acceptedFcn(tnew,y);
                                break;
                            case SpecifiedOutput:
                                // Only tspan points are written. The step end is written itself
                                // only when it equals a tspan point or when an event stopped the
                                // run.
                                for (; next<=ntspan; next++) {
                                    if (tdir*(tnew-tspan[next-1])<0) {
                                        if (haveEventFcn && stop) {
                                            if (!done||!last||storeFinalValue) {
                                                writer.write(tnew, y);
                                            }
                                            ode.outputFcn(tnew, y);
                                            ode.acceptedFcn(tnew,y);
                                        }
                                        break;
                                    }
                                    if (tspan[next-1] == tnew) {
                                        if ((!last || storeFinalValue) || (next < ntspan)) {
                                            writer.write(tnew, y);
                                        }
                                        ode.outputFcn(tnew, y);
                                    } else {
                                        // Get the interpolated values
                                        double[] yinterp = ntrp.yinterp(tspan[next-1],
                                            0,null,t,y,new Object[]{h,cont0,cont1,cont2});
                                        writer.write(tspan[next-1], yinterp);
                                        ode.outputFcn(tspan[next-1], yinterp);
                                        ode.acceptedFcn(tspan[next-1],yinterp);
                                    }
                                }
                                ode.acceptedFcn(tnew,y);
                                break;
                            default:
                            }

                            // Prepare for next step
                            JCurrent = false; // Jacobian no longer belongs to the current point

                            // Quit if this is the last step since t=tfinal and all output is written
                            if (last) {
                                h = hopt;
                                break hconloop;
                            }

                            // Evaluate f at the new point
                            fStart = ode.feval(t,y);
                            statistics[NFEVALS]++;

                            // Provide a good value of the new step size
                            hnew  = posneg*Math.min(Math.abs(hnew),hmaxn);
                            hopt  = Math.min(h,hnew);
                            // After a rejection the step may not grow.
                            if (reject) // no increase if we had recently rejected a step
                                hnew = posneg*Math.min(Math.abs(hnew),Math.abs(h));
                            reject = false;
                            // The division by 0.99 stretches the step to tfinal when it would
                            // otherwise leave less than about 1% of hnew. For example, with 1.0
                            // remaining and hnew = 0.995, the step becomes exactly 1.0.
                            if ((t+hnew/0.99-tfinal)*posneg >= 0) {
                                h = tfinal - t;
                                hhfac = h;
                                last = true;
                            } else {
                                qt = hnew/h;
                                hhfac = h;
                            }

                            // Keep the step size if quot1 <= qt <= quot2
                            consth = !last & (qt >= 1.0) & (qt <= quot2);
                            consth = consth & ((theta <= thet)|false);
                            if (consth) {
                                needNewJ = false;
                                needNewLU = false;
                            }
                            else {
                                if (!last)
                                    h = hnew;
                                // Fast convergence keeps the old Jacobian and only refactorizes
                                // for the new h. Otherwise J is recomputed at the new point.
                                if (theta <= thet) {
                                    needNewJ = false;
                                    needNewLU = true;
                                }
                                else {
                                    needNewJ = true;
                                    needNewLU = true;
                                }
                            }

                            // Update the error scaling
                            for (int i=0; i<neq; i++) {
                                scal_0[i] = Math.abs(y[i])*rtol + abstol[i];
                                scal[i]   = scal_0[i] / Math.pow(h,index[i]);
                            }

                            continue main;

                        }   // Accepted
                        else {
                            reject = true;
                            last = false;
                            // Rejections before the first accepted step are not counted here.
                            // getStatistics reports them, with Newton failures, as aborted
                            // attempts.
                            if (statistics[NACCPT]>=1)
                                statistics[NFAILED]++;
                            // A rejected first step shrinks tenfold. Later rejections use the
                            // controller's hnew.
                            if (first) {
                                h = h/10;
                                hhfac = 0.1d;
                            }
                            else {
                                hhfac = hnew/h;
                                h = hnew;
                            }

                            if (JCurrent) {
                                needNewJ = false;
                                needNewLU = true;
                            } else {
                                needNewJ = true;
                                needNewLU = true;
                            }
                            continue hconloop;
                        }
                    }
                }
                // This is reached only through break hconloop after the last step, so the main
                // loop runs once per accepted step via continue main.
                break main;
            } // End main loop

            // Logging statistics
            if (this.stats) {
                StatisticsRadau5SolverMessage stats = new StatisticsRadau5SolverMessage(
                    statistics[NSTEPS],
                    statistics[NACCPT],
                    statistics[NFAILED],
                    statistics[NFEVALS],
                    statistics[NPDS],
                    statistics[NDECOMPS],
                    statistics[NSOLVES]);
                log(stats);
            }
        } finally {
            if (umfc != null) {
                umfc.free();
                umfc = null;
            }
            if (umf != null) {
                umf.free();
                umf = null;
            }
        }
    }

    /**
     * This returns a new array, so neither argument is changed.
     */
    private double[] add(double[] a, double[] b) {
        double[] sum = new double[a.length];
        for (int i=0;i<sum.length;i++)
            sum[i] = a[i]+b[i];
        return sum;
    }

    /**
     * c may be the same array as a or b, because each index is read before it is written.
     */
    private void add(double[] a, double[] b, double[] c) {
        for (int i=0;i<c.length;i++)
            c[i] = a[i]+b[i];
    }

    /**
     * Create the sparse iteration matrix g*I - dfdy.
     */
    @Override
    protected CCSMatrix createMiter(double g, CCSMatrix dfdySparse) {
        CCSMatrix miter = (CCSMatrix) dfdySparse.copy();
        miter = (CCSMatrix) miter.multiply(-1.0d);
        int n = miter.columns();
        for (int i=0;i<n;i++) {
            double value = miter.get(i,i)+g;
            miter.set(i,i,value);
        }
        return miter;
    }

    @Override
    protected double[][] createMiter(double g, double[][] dfdy) {
        /* Miter = g*I - dfdy */
        int neq = dfdy.length;
        double[][] Miter = new double[neq][neq];
        for (int i=0;i<neq;i++) {
            // The diagonal is set before the row is subtracted, so Miter[i][i] ends as g -
            // dfdy[i][i].
            Miter[i][i] = g;
            for(int j=0;j<neq;j++)
                Miter[i][j] -= dfdy[i][j];
        }
        return Miter;
    }

    @Override
    public String getStatistics() {
        StringWriter w = new StringWriter();
        PrintWriter out = new PrintWriter(w);
        out.printf("%d steps\n",statistics[NSTEPS]);
        out.printf("%d successful steps\n",statistics[NACCPT]);
        out.printf("%d failed attempts\n",statistics[NFAILED]);
        // Steps that are neither accepted nor counted as failed are Newton failures and rejections
        // before the first accepted step.
        out.printf("%d aborted attempts\n",statistics[NSTEPS]-statistics[NACCPT]-statistics[NFAILED]);
        out.printf("%d function evaluations\n",statistics[NFEVALS]);
        out.printf("%d partial derivatives\n",statistics[NPDS]);
        out.printf("%d LU decompositions\n",statistics[NDECOMPS]);
        out.printf("%d solutions of linear systems\n",statistics[NSOLVES]);
        return w.toString();
    }

    /**
     * RADAU5 constructor using default values rtol and abstol.
     * 
     * @param ode the system of equations to solve
     * @param writer writer logging the trajectory of solutions
     * @param tspan array defining the time span of solutions
     * @param y0 array of initial states from which solutions are evaluated
     */
    public RADAU5(ODE ode, ODEWriter writer, double[] tspan, double[] y0)
    {
        this(ode,writer,tspan,y0,1e-6,1e-3);
    }

    /**
     * RADAU5 constructor using a scalar absolute tolerance.
     * 
     * @param ode the system of equations to solve
     * @param writer writer logging the trajectory of solutions
     * @param tspan array defining the time span of solutions
     * @param y0 array of initial states from which solutions are evaluated
     * @param abstol absolute tolerance used for all equations
     * @param rtol relative tolerance
     */
    public RADAU5(ODE ode, ODEWriter writer, double[] tspan, double[] y0, double abstol, double rtol)
    {
        // A scalar abstol is expanded to one entry per equation of y0.
        this(ode,writer,tspan,y0,getAbsTolVector(abstol, y0.length),rtol);
    }

    /**
     * RADAU5 constructor using an absolute tolerance per equation.
     * 
     * @param ode the system of equations to solve
     * @param writer writer logging the trajectory of solutions
     * @param tspan array defining the time span of solutions
     * @param y0 array of initial states from which solutions are evaluated
     * @param abstol array of the same length as y0
     * @param rtol relative tolerance
     */
    public RADAU5(ODE ode, ODEWriter writer, double[] tspan, double[] y0, double[] abstol, double rtol)
    {
        // All arrays are cloned, so later changes by the caller do not affect a run.
        t = tspan[0];
        this.ode = ode;
        this.tspan = tspan.clone();
        this.y0 = y0.clone();
        this.abstol = abstol.clone();
        this.rtol = rtol;
        this.writer = writer;
        setNtrp(new NtrpRADAU5());
    }

    /**
     * Set max_newt
     * @param max_newt maxiterions in newtons method. default: 7.
     */
    public void setMax_newt(int max_newt) {
        this.max_newt = max_newt;
    }

    /**
     * Get max_newt
     * @return maximal number of Newton iterations
     */
    public int getMax_newt() {
        return this.max_newt;
    }



    /**
     * Setter FNewt (iterate tolerance for Newton).
     * @param fnewt iterate tolerance for Newton. Default: max(10*Math.ulp(1)/rtol,min(0.03,sqrt(rtol)))
     */
    public void setFnewt(double fnewt) {
        this.fnewttry = fnewt;
    }

    /**
     * @return iterate tolerance for Newton
     */
    public double getFnewt() {
        return this.fnewttry;
    }



    /**
     * Set theta
     * @param thet jacobian reevaluation if theta greater than thet
     */
    public void setThet(double thet) {
        this.thet = thet;
    }

    /**
     * Get theta
     * @return limit for the Jacobian reevaluation
     */
    public double getThet() {
        return this.thet;
    }
}
