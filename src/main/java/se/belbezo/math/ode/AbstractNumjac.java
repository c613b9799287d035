package se.belbezo.math.ode;

import java.util.Arrays;

/**
 * Shared part of the finite-difference approximations of the Jacobian dF/dy of
 * dy/dt = F(t,y): the model, the sizes, the difference factors kept from call to
 * call and the last Jacobian computed. Subclasses hold the Jacobian as a dense
 * array or as a sparse matrix.
 *
 * @param <T> type of the Jacobian.
 */
public abstract class AbstractNumjac<T> {

    /** Machine epsilon. */
    protected static final double eps = Math.ulp(1.0);

    /** A difference below br*|F| is too small, the increment is enlarged. */
    protected static final double br = Math.pow(eps, 0.875);

    /** A difference below bl*|F| lets the increment shrink again. */
    protected static final double bl = Math.pow(eps, 0.75);

    /** A difference above bu*|F| is too large, the increment is reduced. */
    protected static final double bu = Math.pow(eps, 0.25);

    /** Smallest difference factor. */
    protected static final double facmin = Math.pow(eps, 0.78);

    private final ODE ode;
    private final int numberOfStates;
    private final int numberOfFunctionArguments;
    private final double[] fac;
    private T jacobian;

    /** Set to stop a running evaluation. */
    protected boolean stopFlag = false;

    /**
     * @param ode the ode
     * @param ny the number of states
     * @param nF the number of function values
     */
    public AbstractNumjac(ODE ode, int ny, int nF) {
        this.ode = ode;
        this.numberOfStates = ny;
        this.numberOfFunctionArguments = nF;
        this.fac = new double[ny];
        Arrays.fill(fac, Math.sqrt(eps));
    }

    /**
     * Computes the Jacobian at (t,y) and stores it.
     *
     * @param t time
     * @param y states where the Jacobian is requested
     * @param Fvalue F(t,y)
     * @param thresh threshold of significance of each state
     * @return the number of function evaluations made
     */
    public abstract int dFdy(double t, double[] y, double[] Fvalue, double[] thresh);

    public T getJacobian() {
        return jacobian;
    }

    protected void setJacobian(T jacobian) {
        this.jacobian = jacobian;
    }

    /** The difference factors, one per state, updated in place by dFdy. */
    public double[] getFac() {
        return fac;
    }

    public ODE getOde() {
        return ode;
    }

    public int getNumberOfStates() {
        return numberOfStates;
    }

    public int getNumberOfFunctionArguments() {
        return numberOfFunctionArguments;
    }

    public void setStopFlag(boolean stopFlag) {
        this.stopFlag = stopFlag;
    }
}
