/*
 * Checks the dense and the grouped sparse finite-difference Jacobians against analytic Jacobians
 * of test ODEs at fixed states.
 */
package se.belbezo.math.ode;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.la4j.matrix.sparse.CCSMatrix;

import se.belbezo.math.ode.functions.Rigid;

class NumjacTest {

    @Test
    void numericalJacobiansMatchTheAnalyticOnes() {
        double[] y = { 1, 2, 3 }, thresh = { 1e-6, 1e-6, 1e-6 };
        ODE rigid = new Rigid();
        ODENumjac numjac = new ODENumjac(rigid, 3, 3);
        // Differences are taken at t = 0 around y with f(y) already evaluated; thresh bounds each
        // column's perturbation.
        numjac.dFdy(0, y, rigid.feval(0, y), thresh);
        // Expected analytic Jacobian of Rigid at y = (1,2,3), compared row by row to 1e-6.
        double[][] J = { { 0, 3, 2 }, { -3, 0, -1 }, { -1.02, -0.51, 0 } };
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(J[i], numjac.getJacobian()[i], 1e-6);
        }
        // five states, columns perturbed in three groups
        ODE rigid5 = new ODENumjacSparse.Rigid();
        double[][] S = { { 0, 1, 1, 0, 0 }, { 1, 0, 1, 0, 0 }, { 1, 0, 0, 1, 0 }, { 0, 0, 1, 0, 1 }, { 0, 1, 0, 0, 1 } };
        y = new double[] { 5, 10, 15, 20, 25 };
        // The sparsity pattern and the groups are those checked in ColgroupTest, so columns in one
        // group are perturbed together.
        ODENumjacSparse sparse = new ODENumjacSparse(rigid5, 5, 5, new CCSMatrix(S), new int[] { 1, 1, 2, 2, 3 });
        sparse.dFdy(0, y, rigid5.feval(0, y), new double[] { 1e-2, 1e-2, 1e-2, 1e-2, 1e-2 });
        J = new double[][] { { 0, 15, 10, 0, 0 }, { -15, 0, -5, 0, 0 }, { -10, 0, 0, -2.5, 0 }, { 0, 0, 25, 0, 15 },
            { 0, 25, 0, 0, 10 } };
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                // Entries outside the pattern are also read through get and must be 0.
                assertEquals(J[i][j], sparse.getJacobian().get(i, j), 1e-6);
            }
        }
    }
}
