/*
 * Computes the Jacobian with a dense ODENumjac and copies the result into a compressed-column
 * sparse matrix, so no pattern or grouping is needed, at ny evaluations plus any retries.
 */
package se.belbezo.math.ode;

import org.la4j.matrix.sparse.CCSMatrix;
import org.la4j.matrix.sparse.SparseMatrix;

public class ODENumjacSparseNoPattern extends AbstractNumjac<SparseMatrix> {

  ODENumjac delegate;

  public ODENumjacSparseNoPattern(final ODE ode, final int ny, final int nF) {
    super(ode, ny, nF);
    delegate = new ODENumjac(ode, ny, nF);
  }
  
  @Override
  public int dFdy(final double t, final double[] y, final double[] Fvalue, final double[] thresh) {
    int i = delegate.dFdy(t, y, Fvalue, thresh);
    setJacobian(new CCSMatrix(delegate.getJacobian()));
    return i;
  }
}
