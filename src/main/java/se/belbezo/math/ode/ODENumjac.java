package se.belbezo.math.ode;

/**
 * ODENumjac approximates the Jacobian matrix dF/dy of the system  
 * of equations  dy/dt = F(t,y) by finite differences.
 * <p>
 * Please note that the class updates the arrays it is given and the stored Jacobian in place.
 */
public class ODENumjac extends AbstractNumjac<double[][]>  {

  /**
   * Default constructor sets
   * {@code ode=null}
   * {@code ny=0} number of equations
   * {@code nF=0} the number of function arguments
   */
  public ODENumjac() {
    // Builds with no ODE and an empty Jacobian.
    this(null, 0, 0);
  }

  /**
   * Constructor sets the number of states and number of function arguments
   * 
   * @param ode the ode
   * @param ny the number of states 
   * @param nF the number of function arguments
   */
  public ODENumjac(ODE ode, int ny, int nF) {
    super(ode, ny, nF);
    // The Jacobian is stored as nF rows by ny columns, so dFdy[j][i] is dF_j/dy_i.
    double[][] dFdy = new double[nF][ny];
    setJacobian(dFdy);
  }

  /**
   * Get the Jacobian df(y(t))/dy, whre f(y(t) for the given inputs values    
   * 
   * @param t time, not always used  
   * @param y current internal system states where the Jacobian is requested
   * @param Fvalue function value F(y) at the current state 
   * @param thresh the thresh holdes for the integration of the ODE system
   * @return return number of F evaluations that have happend 
   */
  @Override
  public int dFdy(double t, double[] y, double[] Fvalue, double[] thresh) {
    ODE ode = getOde();
    double[] fac = getFac();
    int nf=0;
    int ny = getNumberOfStates();
    int nF = getNumberOfFunctionArguments();
    double[][] Fdel = new double[ny][];
    double[][] Fdiff = new double[ny][nF];
    double[][] dFdy = getJacobian();
    double[] yscale = new double[ny];
    // First pass makes one forward difference per state, so column i is (F(y+del*e_i)-F(y))/del.
    // For example, y=10, thresh=1e-2 and fac=1e-6 give yscale=10 and del=1e-5.
    for(int i=0; i<ny&&!stopFlag; i++) {
      yscale[i] = Math.max(Math.abs(y[i]),thresh[i]);
      // The step is taken as (y+step)-y so it is the increment that survives rounding. For a large
      // y and a tiny fac the sum rounds back to y and del is 0.
      double deli = y[i] + fac[i]*yscale[i] - y[i];
      if(deli==0) {
        // Raise fac a hundredfold at a time, capped at 0.1, until the step survives rounding. Fall
        // back to thresh if it never does.
        while (fac[i]<0.1) {
          fac[i] = Math.min(100*fac[i],0.1);
          deli = y[i]+fac[i]*yscale[i]-y[i]; // Try again.
          if(deli!=0) break;
        }
        if(deli==0) deli = thresh[i];
      }
      // For square systems the step takes the sign of F_i.
      if(nF==ny)
        if(Math.signum(Fvalue[i])>=0)
          deli = Math.abs(deli);
        else
          deli = -Math.abs(deli);
      // Clone so that y itself is never perturbed.
      double[] ydel = y.clone();
      ydel[i] += deli;            // Forward difference
      Fdel[i] = ode.feval(t, ydel); 
      for(int j=0;j<nF; j++) {
        double Fdiffij = Fdel[i][j] - Fvalue[j];
        Fdiff[i][j] = Fdiffij;
        dFdy[j][i] = Fdiffij/deli;
      }
    }
    nf += ny;
    double[] Difmax = new double[ny];
    int[] Rowmax = new int[ny];
    // Difmax[i] is the largest |Fdiff| in column i and Rowmax[i] is its row. This reads
    // Fdiff[i][0], so nF must be at least 1.
    for(int i=0; i<ny&&!stopFlag; i++) {
      Difmax[i] = Math.abs(Fdiff[i][0]);
      Rowmax[i] = 0;
      for(int j=1; j<nF; j++) {
        double absFdiff = Math.abs(Fdiff[i][j]);
        if(absFdiff>Difmax[i]) {
          Difmax[i] = absFdiff;
          Rowmax[i] = j;
        }
      }
    }
    double[] absFdelRm = new double[ny];
    for(int i=0; i<ny&&!stopFlag; i++) {
      absFdelRm[i] = Math.abs(Fdel[i][Rowmax[i]]);
    }
    double[] absFvalue = new double[nF];
    double[] absFvalueRm = new double[ny];
    for(int i=0; i<nF; i++) {
      absFvalue[i] = Math.abs(Fvalue[i]);
    }
    for(int i=0; i<ny; i++) {
      absFvalueRm[i] = Math.abs(Fvalue[Rowmax[i]]);
    }
    // ! Find where Fdiffmax tests referenced the corresponding fvalue
    boolean[] j = new boolean[ny];
    boolean anyJ = false;
    for(int i=0; i<ny; i++) {
      // Mark columns whose largest difference is measured against nonzero function values, or
      // whose difference vanished entirely. Only these have fac retuned.
      j[i] = (absFdelRm[i] != 0 && absFvalueRm[i] != 0) || Difmax[i]==0;
      anyJ = anyJ||j[i];
    }

    if (anyJ&&!stopFlag) {
      // necessary to recompute some FullDifs.
      // Full precision is important for the difference increase and decrease.
      double[] ydel1dim = y.clone();
      double[] Fscale = new double[ny];
      for(int i=0; i<ny; i++)
        Fscale[i] = Math.max(absFdelRm[i], absFvalueRm[i]);
      for(int k=0; k<ny&&!stopFlag; k++) {
        // A difference at or below br times its scale is retried with a larger step, sqrt(fac)
        // capped at 0.1. For example, fac=1e-6 gives 1e-3.
        if(j[k]&&Difmax[k]<=br*Fscale[k]) {
          // Diff was small. Try to increase diff.
          double tmpfac = Math.min(Math.sqrt(fac[k]), 0.1);
          double del1dim = y[k] + tmpfac*yscale[k] - y[k]; // New difference
          // Skip when the step cannot grow, as with fac already at 0.1, or when the new step
          // rounds to zero.
          if(tmpfac!=fac[k]&del1dim!=0) {
            if(nF==ny) // give del1dim the sign of Fvalue
              if(Fvalue[k]>=0)
                del1dim = Math.abs(del1dim);
              else
                del1dim = -Math.abs(del1dim);
            ydel1dim[k] = y[k] + del1dim;
            double[] fdel = ode.feval(t, ydel1dim);
            nf=nf+1;
            // Restore the component so the next k perturbs only its own state.
            ydel1dim[k] = y[k];         // Restore ydel1dim(i)
            double[] fdiff = new double[nF];
            double[] tmp = new double[nF];
            for(int i=0;i<nF;i++) {
              fdiff[i] = fdel[i] - Fvalue[i];
              tmp[i] = fdiff[i]/del1dim;
            }
            double difmax = Math.abs(fdiff[0]);
            int rowmax = 0;
            double tmpnorm = Math.abs(tmp[0]);
            double dFdyKnorm = Math.abs(dFdy[0][k]); // max norm of original column
            for(int i=1;i<nF;i++) {
              if(Math.abs(fdiff[i])>difmax) {
                difmax = Math.abs(fdiff[i]);
                rowmax = i;
              }
              if(Math.abs(tmp[i])>tmpnorm) {
                tmpnorm = Math.abs(tmp[i]);
              }
              if(Math.abs(dFdy[i][k])>dFdyKnorm) { // max norm of original column
                dFdyKnorm = Math.abs(dFdy[i][k]);
              }
            }
            // The retried column replaces the original only when it passes this norm test. fac is
            // then tuned from the new difference.
            if(tmpfac*tmpnorm>=dFdyKnorm) {
              //               Check if max norm of new column >= original
              for(int i=0; i<nF; i++) {
                dFdy[i][k] = tmp[i];
              }
              double fscale = Math.max(Math.abs(fdel[rowmax]), absFvalue[rowmax]);
              if(difmax<=bl*fscale) { 
                //                 Difference could be decreased again.
                //                 But don't decrease difference below 1st tested step.
                fac[k] = Math.min(10*tmpfac, 0.1);
              } else if(difmax>bu*fscale) {  
                //                 Difference was increased too much.
                fac[k] = Math.max(0.1*tmpfac, facmin);
              } else {
                fac[k] = tmpfac; 
                //                 Accept new difference.
              }
            }         
          }
        }
      }
      // Adjust fac for the next call depending on the size of the differences.
      // Updates fac(i) but does not change value in output Fdiff matrix.
      for(int k=0; k<ny; k++) {
        // These passes use the first-pass Difmax. Moderate differences grow fac tenfold up to 0.1,
        // and large ones shrink it tenfold down to facmin.
        if(j[k]&&Difmax[k]>br*Fscale[k]&&Difmax[k]<=bl*Fscale[k]) {
          fac[k] = Math.min(10*fac[k], 0.1);
        }
      }
      for(int k=0; k<ny; k++) {
        if(j[k]&&Difmax[k]>bu*Fscale[k]) {
          fac[k] = Math.max(0.1*fac[k],facmin);
        }
      }
    }
    // dFdy is the stored array updated in place, so callers holding it see the new values.
    setJacobian(dFdy);
    // Number of feval calls made.
    return  nf;
  }

}
