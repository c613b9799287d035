/*
 * Wraps another ODE so that selected state components cannot drift further below zero. feval takes
 * the wrapped derivatives and, for each selected component whose state is at or below zero,
 * replaces a negative rate with zero. The output and accepted callbacks pass straight through.
 */
package se.belbezo.math.ode;

public class ODENonNegative implements ODE {

  ODE ode;
  int[] idxNonNegative;
  private boolean allNonNegative;
  
  public ODENonNegative(ODE ode, int[] idxNonNegative) {
    this.ode=ode;
    setIdxNonNegative(idxNonNegative);
  }
  public ODENonNegative(ODE ode, boolean allNonNegative) {
    this.ode=ode;
    this.allNonNegative=allNonNegative;
  }
  @Override
  public void acceptedFcn(double t, double[] x) {
    ode.acceptedFcn(t, x);
  }

  @Override
  public double[] feval(double t, double[] x) {
    // The array returned by the wrapped ODE is changed in place and returned.
    double[] dxdt = ode.feval(t,x);
    // When allNonNegative is set, every component of x is checked and the index list is ignored.
    if(allNonNegative) {
      for(int i=0; i<x.length; i++) {
        if(x[i]<=0.0 && dxdt[i]<0.0) // if we land below zero, go stay on zero
          dxdt[i]=0.0;
      }
    } else {
      for(int i=0; i<idxNonNegative.length; i++) {
        if(x[idxNonNegative[i]]<=0.0) {
          dxdt[idxNonNegative[i]] = Math.max(0.0, dxdt[idxNonNegative[i]]);
        }
      
      }      
    }
    return dxdt;
  }

  @Override
  public void outputFcn(double t, double[] x) {
    ode.outputFcn(t, x);
  }
  public ODE getODE() {
    return ode;
  }
  public void setIdxNonNegative(int[] idxNonNegative) {
    this.idxNonNegative = idxNonNegative;
  }
  public void setAllNonNegative(boolean allNonNegative) {
    this.allNonNegative = allNonNegative;
  }

}
