/*
 * Runs the root finders and minimizers of this package on small problems with known answers. Fzero
 * and Fminsearch work on Exempelfunktion, and LevenbergMarquardt and Snls on a two-equation system
 * and on Myfun. The solutions and a residual norm are compared with fixed values.
 */
package se.belbezo.math.optim;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class OptimTest {

    /** The system 2x1-x2=exp(-x1), -x1+2x2=exp(-x2), solved by x1=x2=0.567143 (omega). */
    private static final IFunVec SYSTEM = new IFunVec() {
        @Override
        public double[] feval(double[] x) {
            // At x1 = x2 = w both residuals reduce to w - exp(-w), which vanishes at omega.
            return new double[]{2 * x[0] - x[1] - Math.exp(-x[0]), -x[0] + 2 * x[1] - Math.exp(-x[1])};
        }

        @Override
        public double[] feval(double x) {
            return null;
        }
    };

    /**
     * The value w with w = exp(-w).
     */
    private static final double OMEGA = 0.5671432904097838;

    @Test
    void fzeroFindsPi() {
        Fzero fzero = new Fzero(new Exempelfunktion(), 3.0);
        fzero.setTrace(0);
        // solve returns 1 here, and the root is read from getB.
        assertEquals(1, fzero.solve());
        assertEquals(Math.PI, fzero.getB(), 1e-7);
    }

    @Test
    void fminsearchFindsTheMinimumOfSin() {
        Fminsearch search = new Fminsearch(new Exempelfunktion(), -1.2);
        search.setPrnt(0);
        search.setTolX(1e-6);
        assertEquals(1, search.solve());
        assertEquals(-Math.PI / 2, search.getX()[0], 1e-5);
    }

    @Test
    void levenbergMarquardtSolvesTheSystem() {
        LevenbergMarquardt lm = new LevenbergMarquardt(SYSTEM, new double[]{-5, -5});
        lm.solve();
        assertArrayEquals(new double[]{OMEGA, OMEGA}, lm.getX(), 1e-5);
    }

    @Test
    void snlsSolvesTheSystem() throws Exception {
        Snls snls = new Snls(SYSTEM);
        assertEquals(1, snls.solve(new double[]{-5, -5}));
        assertArrayEquals(new double[]{OMEGA, OMEGA}, snls.getX(), 1e-6);
    }

    /** MATLAB's lsqnonlin example: 10 residuals, 2 unknowns, minimum sum of squares 124.362 at x1=x2=0.2578. */
    @Test
    void snlsFitsTheOverdeterminedMyfun() throws Exception {
        Snls snls = new Snls(new Myfun());
        snls.solve(new double[]{0.3, 0.4});
        assertArrayEquals(new double[]{0.2578, 0.2578}, snls.getX(), 1e-3);
        double resnorm = 0;
        // The sum of squared residuals at the fitted point must equal the known minimum.
        for (double f : new Myfun().feval(snls.getX())) {
            resnorm += f * f;
        }
        assertEquals(124.3622, resnorm, 1e-3);
    }
}

