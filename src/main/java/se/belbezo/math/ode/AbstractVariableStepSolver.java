package se.belbezo.math.ode;

import java.util.Arrays;

import org.la4j.matrix.sparse.CCSMatrix;
import org.la4j.matrix.sparse.SparseMatrix;

import se.belbezo.math.ode.solvers.AbstractSolver;
import se.belbezo.math.ode.solvers.interpolation.INtrp;
import se.belbezo.math.umfpack.ILinearSystemSolver;
import se.belbezo.math.umfpack.UMF;

/**
 * Abstract ODE solver for the variable step solvers: holds the problem, the
 * options set through {@link IVariableStepSolver} and the state of the run that
 * the solvers read, and creates the numerical Jacobian, the iteration matrix and
 * the linear system solver that the stiff solvers use.
 */
public abstract class AbstractVariableStepSolver extends AbstractSolver implements
        IVariableStepSolver {

    private static final long serialVersionUID = 1L;

    // problem and output
    protected ODE ode;
    protected ODEWriter writer;
    protected double[] tspan;
    protected double[] y0;

    // state of the run
    protected double t;
    protected double[] y;
    protected boolean stopFlag = false;

    // tolerances
    protected double rtol = 1e-3;
    protected double[] abstol;
    protected boolean normcontrol = false;
    protected boolean autoupdateabstol = false;

    // step sizes, a value <= 0 lets the solver choose
    protected double htry = -1;
    protected double hmintry = -1;
    protected double hmaxtry = -1;
    protected int maxConsecutiveMinStep = 1;

    // output
    protected int refine = 1;
    protected INtrp ntrp;
    protected ISolver.OutputOption outputOption = ISolver.OutputOption.RefinedOutput;
    protected boolean storeInitialCondition = true;
    protected boolean storeFinalValue = true;
    protected boolean stats = false;

    // events
    protected IEvent event;
    protected boolean haveEventFcn = false;

    // constraints
    protected boolean[] nonNegative;
    protected double[] UpperSaturationLimit;
    protected double[] LowerSaturationLimit;

    // Jacobian of the stiff solvers
    protected AbstractNumjac<?> numjac;
    protected ESparsityMode sparsityMode = ESparsityMode.DENSE;
    protected SparseMatrix sparsityPattern;
    protected int[] grouping;

    /**
     * Absolute tolerance vector with the same value for each state.
     *
     * @param abstol the absolute tolerance
     * @param n number of states
     */
    public static double[] getAbsTolVector(double abstol, int n) {
        double[] v = new double[n];
        Arrays.fill(v, abstol);
        return v;
    }

    /**
     * Raises the absolute tolerance of each state to rtol times the largest
     * magnitude the state has taken so far, and the threshold abstol/rtol with
     * it. Called after each accepted step when autoupdateabstol is set.
     *
     * @param ynew the accepted solution
     * @param threshold abstol/rtol of the run, updated in place
     */
    protected void updateAbsTol(double[] ynew, double[] threshold) {
        for (int i = 0; i < ynew.length; i++) {
            double a = rtol * Math.abs(ynew[i]);
            if (a > abstol[i]) {
                abstol[i] = a;
                threshold[i] = a / rtol;
            }
        }
    }

    protected void setNtrp(INtrp ntrp) {
        this.ntrp = ntrp;
    }

    /** Does the solver treat the Jacobian as a sparse matrix? */
    public boolean isSparse() {
        return sparsityMode != ESparsityMode.DENSE;
    }

    /**
     * Creates the numerical Jacobian for neq states: dense, or sparse from the
     * sparsity pattern (grouping its columns unless a grouping is given), or
     * sparse without a pattern.
     */
    protected void createNumjac(int neq) {
        if (!isSparse()) {
            numjac = new ODENumjac(ode, neq, neq);
        } else if (sparsityPattern == null) {
            numjac = new ODENumjacSparseNoPattern(ode, neq, neq);
        } else {
            CCSMatrix S = sparsityPattern instanceof CCSMatrix ? (CCSMatrix) sparsityPattern
                    : new CCSMatrix(sparsityPattern);
            if (grouping == null) {
                Colgroup colgroup = new Colgroup(null);
                grouping = sparsityMode == ESparsityMode.VERY_SPARSE ? colgroup.getFast(S) : colgroup.get(S);
            }
            numjac = new ODENumjacSparse(ode, neq, neq, S, grouping);
        }
        numjac.setStopFlag(stopFlag);
    }

    /** Creates the solver of the linear systems with the iteration matrix. */
    protected ILinearSystemSolver createLinearSystemSolver() {
        return isSparse() ? new UMF() : new DenseLinearSystemSolver();
    }

    /** Iteration matrix I + g*dfdy. */
    protected double[][] createMiter(double g, double[][] dfdy) {
        int neq = dfdy.length;
        double[][] miter = new double[neq][neq];
        for (int i = 0; i < neq; i++) {
            for (int j = 0; j < neq; j++) {
                miter[i][j] = g * dfdy[i][j];
            }
            miter[i][i] += 1.0;
        }
        return miter;
    }

    /** Sparse iteration matrix I + g*dfdy. */
    protected CCSMatrix createMiter(final double g, CCSMatrix dfdy) {
        final CCSMatrix miter = (CCSMatrix) dfdy.copy();
        dfdy.eachNonZero((i, j, value) -> miter.set(i, j, g * value));
        for (int i = 0; i < miter.rows(); i++) {
            miter.set(i, i, miter.get(i, i) + 1.0);
        }
        return miter;
    }

    public double getTime() {
        return t;
    }

    public double[] getY() {
        return y;
    }

    public void setTspan(double[] tspan) {
        this.tspan = tspan.clone();
        this.t = tspan[0];
    }

    public void setY0(double[] y0) {
        this.y0 = y0.clone();
    }

    public void setStopFlag(Boolean stopFlag) {
        this.stopFlag = stopFlag;
        if (numjac != null) {
            numjac.setStopFlag(stopFlag);
        }
    }

    public void stats(boolean stats) {
        this.stats = stats;
    }

    public boolean stats() {
        return stats;
    }

    public void setOutputOption(ISolver.OutputOption outputOption) {
        this.outputOption = outputOption;
    }

    public double getRelTol() {
        return rtol;
    }

    public void setRelTol(double relTol) {
        this.rtol = relTol;
    }

    public double[] getAbsTol() {
        return abstol;
    }

    public void setAbsTol(double[] absTol) {
        this.abstol = absTol.clone();
    }

    public void setAbsTol(double absTol) {
        this.abstol = getAbsTolVector(absTol, y0 == null ? 0 : y0.length);
    }

    public boolean getAutoUpdateAbsTol() {
        return autoupdateabstol;
    }

    public void setAutoUpdateAbsTol(boolean b) {
        this.autoupdateabstol = b;
    }

    public boolean getNormControl() {
        return normcontrol;
    }

    public void setNormControl(boolean normControl) {
        this.normcontrol = normControl;
    }

    public double getInitialStep() {
        return htry;
    }

    public void setInitialStep(double initialStep) {
        this.htry = initialStep;
    }

    public double getMaxStep() {
        return hmaxtry;
    }

    public void setMaxStep(double maxStep) {
        this.hmaxtry = maxStep;
    }

    public double getMinStep() {
        return hmintry;
    }

    public void setMinStep(double minStep) {
        this.hmintry = minStep;
    }

    public int getMaxConsecutiveMinStep() {
        return maxConsecutiveMinStep;
    }

    public void setMaxConsecutiveMinStep(int value) {
        this.maxConsecutiveMinStep = value;
    }

    public int getRefine() {
        return refine;
    }

    public void setRefine(int refine) {
        this.refine = refine;
    }

    public void setStoreInitialCondition(boolean storeIC) {
        this.storeInitialCondition = storeIC;
    }

    public void setStoreFinalValue(boolean storeFinalValue) {
        this.storeFinalValue = storeFinalValue;
    }

    /**
     * Sets the states kept non-negative (null for none). The solver then
     * integrates the model through {@link ODENonNegative}, which keeps the
     * derivative of a non-negative state that has reached zero from pointing
     * below zero.
     */
    public void setNonNegative(boolean[] nonNegative) {
        this.nonNegative = nonNegative == null ? null : nonNegative.clone();
        if (ode instanceof ODENonNegative) {
            ode = ((ODENonNegative) ode).getODE();
        }
        int[] idxNonNegative = SolverUtil.getIdxNonNegative(nonNegative);
        if (idxNonNegative != null) {
            ode = new ODENonNegative(ode, idxNonNegative);
        }
    }

    public boolean[] getNonNegative() {
        return nonNegative;
    }

    public boolean getHaveEventFcn() {
        return haveEventFcn;
    }

    public void setHaveEventFcn(boolean haveEventFcn) {
        this.haveEventFcn = haveEventFcn;
    }

    /** Sets the event functions; events are looked for when event is not null. */
    public void setEventFcn(IEvent event) {
        this.event = event;
        this.haveEventFcn = event != null;
    }

    public double[] getUpperSaturationLimit() {
        return UpperSaturationLimit;
    }

    public void setUpperSaturationLimit(double[] limit) {
        this.UpperSaturationLimit = limit;
    }

    public double[] getLowerSaturationLimit() {
        return LowerSaturationLimit;
    }

    public void setLowerSaturationLimit(double[] limit) {
        this.LowerSaturationLimit = limit;
    }

    public void setSparsityMode(ESparsityMode mode) {
        this.sparsityMode = mode;
    }

    public void setSparsityPattern(SparseMatrix mat) {
        this.sparsityPattern = mat;
    }

    public void setGrouping(int[] grouping) {
        this.grouping = grouping;
    }
}
