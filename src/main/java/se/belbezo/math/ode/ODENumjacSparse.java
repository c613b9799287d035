/*
 * Approximates a sparse Jacobian dF/dy by forward differences, perturbing all states that share a
 * group number at once so that one feval serves the whole group. The pattern fixes which entries
 * are filled. Each column's largest difference is then checked against the size of F, and
 * too-small columns are retried with a larger step. The fac array from getFac is updated in place
 * to steer the step size on later calls. stopFlag is checked between stages, and a set flag makes
 * the call return -1.
 */
package se.belbezo.math.ode;

import org.la4j.matrix.functor.MatrixProcedure;
import org.la4j.matrix.sparse.CCSMatrix;
import org.la4j.matrix.sparse.SparseMatrix;

import se.belbezo.math.common.ArrayUtil;

public class ODENumjacSparse extends AbstractNumjac<SparseMatrix> {

  /**
   * Nonzero structure of dF/dy, with rows for F components and columns for states; Fdiff and dFdy
   * start as copies of it, so only these positions are written.
   */
  private final SparseMatrix pattern;
  
  /**
   * One 1-based group number per state; zero or less means the state is never perturbed. A row's
   * difference is credited to every column of its group that has a nonzero in that row, so columns
   * in one group should not share a row in the pattern.
   */
  private final int[] grouping;
  
  public ODENumjacSparse(final ODE ode, final int ny, final int nF, final SparseMatrix pattern, final int[] g) {
    super(ode, ny, nF);
    this.pattern = pattern;
    grouping = g;
  }
  
  @Override
  public int dFdy(final double t, final double[] y, final double[] Fvalue, final double[] thresh) {
    final ODE ode = getOde();
    final double[] fac = getFac();
    final SparseMatrix S = pattern;
    final int[] g = grouping;
    int nfcalls = 0;

    final int ny = getNumberOfStates();
    final int nF = getNumberOfFunctionArguments();
    final double[] yscale = new double[ny];
    final double[] del = new double[ny];

    if(stopFlag) return -1;
    
    // Determine increment (del) to use in each of the ny perturbations of y.
    for (int i=0; i<ny; i++) {
      yscale[i] = Math.max(Math.abs(y[i]), thresh[i]);
      // The step is taken as (y+fac*yscale)-y so it is the change actually representable in y. If
      // that rounds to zero, fac grows a hundredfold up to 0.1, and thresh is the last fallback.
      double deliTmp = y[i] + fac[i]*yscale[i] - y[i];
      if (deliTmp == 0.0) {
        while (fac[i]<0.1) {
          fac[i] = Math.min(100.0*fac[i],0.1);
          deliTmp = y[i]+fac[i]*yscale[i]-y[i]; // Try again.
          if(deliTmp!=0) break;
        }
        if (deliTmp == 0.0) deliTmp = thresh[i];
      }
      // For square systems the step takes the sign of F[i], with zero counting as positive.
      if(nF==ny)
        if(Math.signum(Fvalue[i])>=0)
          deliTmp = Math.abs(deliTmp);
        else
          deliTmp = -Math.abs(deliTmp);
      del[i] = deliTmp;
    }

    if(stopFlag) return -1;
    
    // Builds one perturbed copy of y per group, group numbers running 1..max(g). With g
    // {1,1,2,2,3} from main this is 3 evaluations instead of 5, and ydel[0] carries the steps for
    // states 0 and 1.
    final int[] nzcols = findNonZeroColumns(g);
    final int ng = ArrayUtil.max(g);
    final double[][] ydel = new double[ng][];
    for(int i=0; i<ng; i++)
      ydel[i] = y.clone();
    for(int j=0; j<nzcols.length; j++) {
      final int c = nzcols[j];
      final int r = g[c]-1;
      ydel[r][c] += del[c];
    }
    final double[][] Fdel = new double[ng][nF];
    for(int j=0; j<ng; j++)
      Fdel[j] = ode.feval(t, ydel[j]);
    nfcalls = ng;

    if(stopFlag) return -1;
    
    // Entry (i,j) becomes F_i at the point of group g[j] minus F_i at y.
    final SparseMatrix Fdiff = (SparseMatrix) S.copy();
    S.eachNonZero(new MatrixProcedure() {
      public void apply(final int i, final int j, final double value) {
        final double fdel = Fdel[g[j]-1][i];
        final double fvalue = Fvalue[i];
        Fdiff.set(i, j, fdel - fvalue);
      }
    });
  
    if(stopFlag) return -1;
    
    // Each stored difference is divided by the step of its column.
    final SparseMatrix dFdy = (SparseMatrix) Fdiff.copy();
    dFdy.eachNonZero(new MatrixProcedure() {
      public void apply(final int i, final int j, final double value) {
        dFdy.set(i, j, value/del[j]);
      }
    });
    
    final double[] Difmax = new double[ny];
    final int[] Rowmax = new int[ny];
    // The counter yields, per column of Fdiff, the largest absolute difference and the row where
    // it occurs; an empty column gives 0 at row 0.
    DifMaxCounter counter = new DifMaxCounter();
    for(int i=0; i<ny; i++) {
      counter.reset();
      Fdiff.eachNonZeroInColumn(i, counter);
      Difmax[i] = counter.max;
      Rowmax[i] = counter.col;      
    }
    
    final double[] absFdelRm = new double[ny];
    for(int i=0; i<ny; i++) {
      // columns outside every group were never perturbed
      absFdelRm[i] = g[i]>0 ? Math.abs(Fdel[g[i]-1][Rowmax[i]]) : 0.0;
    }
    final double[] absFvalue = new double[nF];
    final double[] absFvalueRm = new double[ny];
    for(int i=0; i<nF; i++) {
      absFvalue[i] = Math.abs(Fvalue[i]);
    }
    for(int i=0; i<ny; i++) {
      absFvalueRm[i] = Math.abs(Fvalue[Rowmax[i]]);
    }
    // ! Find where Fdiffmax tests referenced the corresponding fvalue
    final boolean[] j = new boolean[ny];
    boolean anyJ = false;
    for(int i=0; i<ny; i++) {
      // A column is marked when its largest difference can be scaled by nonzero F values, or when
      // it vanished entirely. Ungrouped columns are excluded because they received no step.
      j[i] = (absFdelRm[i] != 0 && absFvalueRm[i] != 0) || Difmax[i]==0;
      j[i] = j[i] && g[i]>0;
      anyJ = anyJ || j[i];
    }

    if(stopFlag) return -1;

    if (anyJ) {
      // necessary to recompute some FullDifs.
      // Full precision is important for the difference increase and decrease.
      final double[] ydel1dim = y.clone();
      final double[] Fscale = new double[ny];
      for(int i=0; i<ny; i++)
        Fscale[i] = Math.max(absFdelRm[i], absFvalueRm[i]);
      for(int k=0; k<ny; k++) {
        if(stopFlag) return -1;
        // A column whose largest difference is at most br times its F scale is retried with tmpfac
        // = min(sqrt(fac), 0.1); for example, fac 1e-6 gives 1e-3.
        if(j[k]&&Difmax[k]<=br*Fscale[k]) {
          // Diff was small. Try to increase diff.
          double tmpfac = Math.min(Math.sqrt(fac[k]), 0.1);
          double del1dim = y[k] + tmpfac*yscale[k] - y[k]; // New difference
          // The retry runs only when the step actually changes and is still representable.
          if(tmpfac!=fac[k]&del1dim!=0) {
            if(nF==ny) // give del1dim the sign of Fvalue
              if(Fvalue[k]>=0)
                del1dim = Math.abs(del1dim);
              else
                del1dim = -Math.abs(del1dim);
            // Only state k is perturbed, and it is restored right after, so each later k starts
            // from y.
            ydel1dim[k] = y[k] + del1dim;
            final double[] fdel = ode.feval(t, ydel1dim);
            nfcalls=nfcalls+1;
            ydel1dim[k] = y[k];         // Restore ydel1dim[i]
            double[] fdiff = new double[nF];
            double[] tmp = new double[nF];
            for(int i=0;i<nF;i++) {
              fdiff[i] = fdel[i] - Fvalue[i];
              tmp[i] = fdiff[i]/del1dim;
            }
            double difmax = Math.abs(fdiff[0]);
            int rowmax = 0;
            double tmpnorm = Math.abs(tmp[0]);
            for(int i=1;i<nF;i++) {
              if(Math.abs(fdiff[i])>difmax) {
                difmax = Math.abs(fdiff[i]);
                rowmax = i;
              }
              if(Math.abs(tmp[i])>tmpnorm) {
                tmpnorm = Math.abs(tmp[i]);
              }
            }

            // Max norm of column k as it stands, taken from its stored entries.
            counter.reset();
            dFdy.eachNonZeroInColumn(k, counter);
            double dFdyKnorm = counter.max;
            
            // The retried column replaces the old one only if tmpfac*tmpnorm is at least the old
            // norm. Only pattern positions are copied, so values of tmp outside the pattern are
            // dropped.
            if(tmpfac*tmpnorm>=dFdyKnorm) {
              // Check if max norm of new column >= original
              S.eachNonZeroInColumn(k, new MatrixProcedure() {
                public void apply(final int i, final int j, final double value) {
                  dFdy.set(i, j, tmp[i]);
                }
              });              
              
              // fac for the next call is chosen from the new difference: larger when it is still
              // small against fscale, smaller when it overshoots bu, and otherwise tmpfac itself.
              final double fscale = Math.max(Math.abs(fdel[rowmax]), absFvalue[rowmax]);
              if(difmax<=bl*fscale) { 
                // Difference could be decreased again.
                // But don't decrease difference below 1st tested step.
                fac[k] = Math.min(10*tmpfac, 0.1);
              } else if(difmax>bu*fscale) {  
                // Difference was increased too much.
                fac[k] = Math.max(0.1*tmpfac,facmin);
              } else {
                fac[k] = tmpfac; // Accept new difference.
              }
            }         
          }
        }
      }
      // Adjust fac for the next call depending on the size of the differences.
      // Updates fac[i] but does not change value in output Fdiff matrix.
      for(int k=0; k<ny; k++) {
        // Marked columns whose difference lies in the band above br and up to bl get a tenfold
        // larger fac, capped at 0.1.
        if(j[k]&&Difmax[k]>br*Fscale[k]&&Difmax[k]<=bl*Fscale[k]) {
          fac[k] = Math.min(10*fac[k], 0.1);
        }
      }
      // Marked columns whose difference exceeds bu get a tenfold smaller fac, but never below
      // facmin.
      for(int k=0; k<ny; k++) {
        if(j[k]&&Difmax[k]>bu*Fscale[k]) {
          fac[k] = Math.max(0.1*fac[k],facmin);
        }
      }
    }
    setJacobian(dFdy);
    
    // The count is one per group plus one per retried column.
    return nfcalls;
  }

  /**
   * Returns, in increasing order, the indices that have a positive group. The first pass only
   * sizes the array.
   */
  private static int[] findNonZeroColumns(final int[] g) {
    int nz = 0;
    for(int i=0; i<g.length; i++)
      if(g[i]>0) nz++;
    final int[] nonZero = new int[nz];
    nz = 0;
    for(int i=0; i<g.length; i++)
      if(g[i]>0) nonZero[nz++] = i;
    return nonZero;
  }

  /**
   * Tracks the largest absolute value seen and its row index i, which is stored in col. Call reset
   * before each column; on ties the first row found is kept.
   */
  public static class DifMaxCounter implements MatrixProcedure {

    public int col;
    public double max;
    
    public void reset() {
      col = 0;
      max = 0;
    }
    
    public void apply(final int i, final int j, double value) {
      value = Math.abs(value);
      if(value>max) {
        col = i;
        max = value;
      }
    }
  }
  
    /**
     * Small five-state system for main. It reads and writes indices 0 to 4, so y needs at least
     * five entries.
     */
    public static class Rigid implements ODE {
      
      public double[] feval(final double t, final double[] y) {
        final double[] x = new double[y.length];
        x[0] = y[1]*y[2];
        x[1] = -y[0]*y[2];
        x[2] = -0.5*y[0]*y[3];
        x[3] = y[2]*y[4];
        x[4] = y[4]*y[1];
        return x;
      }

      public void outputFcn(final double t, final double[] x) {
      }

      public void acceptedFcn(final double t, final double[] x) {
      }
    }
  
    public static void main(final String[] args) {
      
      final Rigid ode = new Rigid();
      // Row i marks the states that F_i uses; row 0 is 1 at columns 1 and 2 because x[0] =
      // y[1]*y[2].
      final double[][] S_full = new double[][] {
          { 0,1,1,0,0 },
          { 1,0,1,0,0 },
          { 1,0,0,1,0 },
          { 0,0,1,0,1 },
          { 0,1,0,0,1 }
      };
      final SparseMatrix S = new CCSMatrix(S_full);
      // The groups are disjoint in rows: columns 0 and 1 touch rows {1,2} and {0,4}, and columns 2
      // and 3 touch rows {0,1,3} and {2}.
      final int[] g = {1, 1, 2, 2, 3};
      final double[] thresh = { 1e-2, 1e-2, 1e-2, 1e-2, 1e-2 };
      final double[] y0 = { 5, 10, 15, 20, 25 };
      final double[] Fvalue = ode.feval(0, y0);
      
      final double[] Fargs = { 3, 16, 11, 24, 35 };
      {
        final ODENumjacSparse numjac = new ODENumjacSparse(ode, y0.length, y0.length, S, g);
        numjac.dFdy(0, y0, Fvalue, thresh);
        System.out.println(numjac.getJacobian());
      }
    }
}
