/*
 * Performs stepwise linear regression, with an intercept, of y on the rows of X, where each row of
 * X holds one factor's n observations. The constructor copies the data, scales each factor by its
 * standard deviation and records the total sum of squares. fit then loops: stepcalc refits the
 * intercept plus every factor marked in, and for each factor marked out it regresses what the
 * model leaves unexplained on what the model leaves of that factor, filling B, SE and PVAL for all
 * p factors. Each pass flips one flag in the array in, so B, SE and PVAL always describe the last
 * refit.
 */
package se.belbezo.math.stat.sensitivity;

import Jama.Matrix;
import Jama.QRDecomposition;

import java.util.Arrays;

import se.belbezo.math.linalg.MatrixUtil;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.dist.T;

public class Stepwise {
  private double penter;
  private double premove;
  private boolean scale;
  /**
   * Left infinite, so only running out of factors to add or remove ends the loop in fit.
   */
  private double maxiter = Double.POSITIVE_INFINITY;
  private boolean display = false;
  private double[] y;
  private double SStotal;
  private Matrix yMat;
  private double[][] X;
  private int n;
  private int p;
  /**
   * Standard deviation each factor was divided by, kept so that fit can undo the scaling.
   */
  private double[] sx;

  /**
   * True for factors currently in the model; all start out.
   */
  private boolean[] in;

  /**
   * Coefficients, standard errors and p-values, indexed by factor and written by stepcalc.
   */
  double[] B;
  double[] SE;
  double[] PVAL;


  public Stepwise(double[] y, double[][] X) {
    this(y, X, 0.05);
  }

  public Stepwise(double[] y, double[][] X, double penter) {
    this(y, X, penter, 0.1);
  }
  public Stepwise(double[] y, double[][] X, double penter, double premove) {
    this(y, X, penter, premove, false);
  }

  public Stepwise(double[] y, double[][] X, double penter, double premove, boolean scale) {
    // Swapping the two thresholds if needed keeps penter no larger than premove, so a factor that
    // has just entered does not at once pass the removal test.
    this.penter = Math.min(penter, premove);
    this.premove = Math.max(penter, premove);
    this.scale = scale;
    p = X.length;
    n = X[0].length;
    sx = new double[p];
    this.X = new double[p][];
    for (int i=0; i<p; i++) {
      sx[i] = Descriptive.std(X[i]);
      this.X[i] = (double[])X[i].clone();
      // A constant factor keeps sx = 1 and is left unscaled, which avoids dividing by zero.
      if (sx[i] == 0) {
        sx[i] = 1;
      } else {
        for (int j=0; j<n; j++) this.X[i][j] /= sx[i];
      }
    }
    this.y = y.clone();
    // The Jama constructor packs y by columns into n rows, giving an n by 1 column vector.
    yMat = new Matrix(y, n);

    double ym = Descriptive.mean(y);
    double[] ytmp = y.clone(); for (int i=0; i<ytmp.length; i++) ytmp[i] -= ym;
    SStotal = Math.pow(MatrixUtil.norm(ytmp),2);

    in = new boolean[p];
    Arrays.fill(in, false);
  }

  public double[] fit() {

    int jstep=0;

    while (true) {  // Steps
      stepcalc();
      // Add the out factor of smallest p-value below penter, else remove the in factor of largest p-value above premove
      int swap = -1;
      for (int i=0; i<p; i++) if (!in[i] && PVAL[i] < penter && (swap < 0 || PVAL[i] < PVAL[swap])) swap = i;
      if (swap < 0) for (int i=0; i<p; i++) if (in[i] && PVAL[i] > premove && (swap < 0 || PVAL[i] > PVAL[swap])) swap = i;
      // Entry is tried before removal, so a step removes only when no out factor has a p-value
      // below penter.
      if (swap < 0 || jstep >= maxiter) break;
      in[swap] = !in[swap];
      jstep++;
    }
    // X was scaled by its std: unless scale is set, give the coefficients of the unscaled X
    if (!scale) for (int i=0; i<p; i++) { B[i] /= sx[i]; SE[i] /= sx[i]; }
    return B;
  }

  private void stepcalc() {
    // nin starts at one to count the intercept column.
    int nin=1; int nout=0;
    for (int i=0; i<p; i++) {
      if (in[i]) {
        nin++;} else {nout++;}
    }
    double[][] XIN = new double[nin][]; // Column of 1:s first
    double[][] XOUT = new double[nout][];
    XIN[0] = new double[n]; Arrays.fill(XIN[0], 1);
    int pos = 1;
    for (int i=0; i<p; i++) {
      if (in[i]) {
        XIN[pos++] = X[i];
      } else {
        // pos - 1 in factors have been placed so far, so i + 1 - pos counts the out factors before
        // i; for in = {true, false, true, false}, factors 1 and 3 land at XOUT[0] and XOUT[1].
        XOUT[i+1-pos] = X[i];
      }
    }

    // For each factor not in the model, compute xr, the difference between the
    // corresponding column of X and its regression on the columns in the model.

    double tol = Math.max(n,p+1)*Math.ulp(1.0);
    double[] sumxsq = new double[nout];
    for (int i=0; i<nout; i++) for (int j=0; j<n; j++) sumxsq[i] += Math.pow(XOUT[i][j], 2);

    Matrix XINMat = new Matrix(XIN);
    Matrix XOUTMat = new Matrix(XOUT, nout, n);
    // XIN holds columns as rows, so it is transposed to n by nin before the QR factorisation.
    QRDecomposition QR = XINMat.transpose().qr();

    Matrix R = QR.getR(); Matrix Q = QR.getQ();
    int Rrank=0;
    // The rank counts the diagonal entries of R that are large relative to the first one, so
    // nearly dependent columns lower the rank.
    for (int i=0; i<nin; i++) if (Math.abs(R.get(i, i)) > tol*Math.abs(R.get(0, 0))) Rrank++;

    double[] Qb = Q.transpose().times(yMat).getColumnPackedCopy();
    // Zero out beta elements that are approximately zero
    double limit = tol*Descriptive.max(Descriptive.abs(Qb));
    for (int i=0; i<nin; i++) if (Math.abs(Qb[i]) < limit) Qb[i] = 0;
    Matrix b = R.solve(new Matrix(Qb,Qb.length));
    double[] r = yMat.minus( XINMat.transpose().times(b) ).getColumnPackedCopy();
    // XINMat is nin by n, so its column count is n and dfe = n - Rrank.
    int dfe = XINMat.getColumnDimension() - Rrank;
    int df0 = Rrank - 1;

    // A residual sum of squares below tol times SStotal counts as a perfect fit, and the residuals
    // are then set to zero.
    boolean perfectyfit = dfe == 0 || Math.pow(MatrixUtil.norm(r),2) < tol*SStotal; // Fit is perfect

    double SSresid;
    if (perfectyfit) {
      SSresid = 0;
      Arrays.fill(r, 0);
    } else {
      SSresid = Math.pow(MatrixUtil.norm(r),2);
    }
    double rmse = Math.sqrt(safedivide(SSresid, dfe));

    // Standard errors of the coefficients of the variables in the model
    double[] se1 = new double[nin];
    Matrix I = Matrix.identity(nin, nin);

    // The squared row norms of R inverse are the diagonal of the inverse of XIN XIN', which scaled
    // by rmse give each coefficient's standard error.
    double[][] RI = R.solve(I).getArray();
    for (int i=0; i<nin; i++) {
      double sei=0;
      for (int j=0; j<nin; j++) sei += RI[i][j]*RI[i][j];
      se1[i] = rmse*Math.sqrt(sei);
    }

    double[][] xr = XOUTMat.transpose().minus(Q.times(Q.transpose().times(XOUTMat.transpose()))).getArray();
    double[] yr = r;

    double[] xx = new double[nout];
    for (int i=0; i<nout; i++) for (int j=0; j<n; j++) xx[i] += xr[j][i]*xr[j][i];
    for (int i=0; i<nout; i++) {
      // An out factor whose projected-out part is negligible against its own sum of squares is
      // treated as lying in the model's span: its column is zeroed and xx set to 1, so its b2
      // comes out as zero.
      perfectyfit = xx[i] <= tol*sumxsq[i];
      if (perfectyfit) {
        for (int j=0; j<n; j++) xr[j][i] = 0;
        xx[i] = 1;
      }
    }
    // Each b2 entry is the dot product of the residual y with that factor's projected-out column,
    // divided by its squared norm.
    double[] b2 = safedivide((new Matrix(yr,yr.length)).transpose().times(new Matrix(xr)).getColumnPackedCopy(), xx);

    // Coefficients, standard errors and p-values: of the model for factors in, of the model plus that factor for those out
    int df2 = Math.max(0, dfe - 1);
    B = new double[p]; SE = new double[p]; PVAL = new double[p];
    int iin = 1, iout = 0;
    for (int i=0; i<p; i++) {
      if (in[i]) {
        B[i] = b.get(iin, 0); SE[i] = se1[iin++];
        // The p-value is twice the cdf of T, built with dfe, at minus the absolute ratio of
        // coefficient to standard error.
        PVAL[i] = 2*new T(dfe).cdf(-Math.abs(B[i]/SE[i]));
      } else {
        double ss = 0;
        for (int j=0; j<n; j++) ss += Math.pow(yr[j] - xr[j][iout]*b2[iout], 2);
        // The standard error divides the leftover sum of squares by df2 and then by the factor's
        // xx.
        B[i] = b2[iout]; SE[i] = Math.sqrt(safedivide(ss, df2)/xx[iout++]);
        PVAL[i] = 2*new T(df2).cdf(-Math.abs(B[i]/SE[i]));
      }
    }
  }
  private double[] safedivide(double[] num, double[] denom) {
    double[] quotient = new double[num.length];
    for (int i=0; i<quotient.length; i++) {
      if (denom[i] != 0) {
        quotient[i] = num[i]/denom[i];
      } else {
        // A zero denominator yields infinity with the numerator's sign; if the numerator is zero
        // too, infinity times zero gives NaN.
        quotient[i] = Double.POSITIVE_INFINITY*Math.signum(num[i]);
      }
    }
    return quotient;
  }
  private double safedivide(double num, int denom) {
    if (denom != 0) {
      return num/denom;
    } else {
      return Double.POSITIVE_INFINITY*Math.signum(num);
    }
  }
  public static void main(String[] args) {
    // Rows are the three factors and columns the 30 observations, matching the p by n layout the
    // constructor reads.
    double[][] X = { // 3 by 30
    {0.686688198562101,   0.168553233225156,   0.874190815200187,   0.525031069538105,   0.197185726928146,   0.100512481341377,   0.313273904525337,   0.194513357335009,   0.185996729501522,   0.0470327320727672, 0.479127946998518, 0.703405204090944, 0.131265156497837, 0.173485259140602, 0.766750376097276, 0.773571066918583, 0.408921700627041, 0.747022438676573, 0.206126837155841, 0.373752078215476, 0.651178567507853, 0.358184104486454, 0.000244103837871972, 0.102653203114240, 0.292384741032675, 0.110342536172989, 0.527005459427370, 0.380756595814953, 0.376105861913462, 0.211221179557602},
    {0.994364824609070,   0.289607204631719,   0.428288245307416,   0.240538881737990,   0.736985370394301,   0.513120217022076,   0.0114874900372175,  0.0702450555145019,  0.608648032233421,   0.547477747102956, 0.458495559384346, 0.934866572699913, 0.302487367439311, 0.905184552494988, 0.436773783265042, 0.856975335561193, 0.184464776974388, 0.299506608536237, 0.807569668538668, 0.823419129393724, 0.205307720324634, 0.606855496115450, 0.420323212361114, 0.372230153238508, 0.0721854796037942, 0.221355700968465, 0.325266176986166, 0.748636606497987, 0.335445411659519, 0.831033761534390},
    {0.184430108491532,   0.716833417172000,   0.819242409811934,   0.00718170916996045, 0.702986019525205,   0.0860301601169771,  0.908901086034673,   0.900552984746431,   0.594014633257880,   0.603941165192025, 0.439163382369635, 0.0189674864611437, 0.786544952442192, 0.461015695920687, 0.290801338986867, 0.498104352270302, 0.639848606958915, 0.935537158481561, 0.573022599598869, 0.790831458191775, 0.504317829154580, 0.0697546010230456, 0.365579394328212, 0.292880474260487, 0.442130896003047, 0.893969123202362, 0.939053662092916, 0.674898795632133, 0.0240581892542812, 0.345986796704115}
    };
    double[] y = { // 1 by 30
  2.18928455316456,   1.17978248481961,   2.78978646725023,   0.917480477590779, 1.64482413386937,   0.700678311846406, 1.26440735052235,   1.17267089725902,   1.39509391156029,   1.1985556844343, 1.48677722014077, 2.00526930312174, 1.22255924608099, 1.54490691684527, 1.94510275172543, 2.59156511533701, 1.30161372709012, 2.39893649277314, 1.59547707862223, 2.04021232382711, 1.636925661532, 1.08074773673605, 0.786146710541743, 0.76884555722988, 0.831696748045178, 1.22701083316632, 1.93769303027749,   1.85949240826365,   0.788811750471289, 1.39766524117879
    };
    Stepwise reg = new Stepwise(y, X);
    System.out.println(Arrays.toString(reg.fit()));


  }

}
