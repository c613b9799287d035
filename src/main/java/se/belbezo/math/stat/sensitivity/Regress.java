package se.belbezo.math.stat.sensitivity;

import Jama.Matrix;
import Jama.QRDecomposition;

import java.util.Arrays;

import se.belbezo.math.stat.samp.dist.T;

/** Computes a linear regression */
public class Regress {
    private Matrix R;
    private Matrix b;
    private int n;
    private int p;
    private Matrix y;
    private Matrix X;

    /**
     * Creates a new Regress and computes a linear regression
     *
     * Automatically adds a constant term
     * @param y dependent variable
     * @param X independent variable, one rows per variable, one column per measurement.
     */
    public Regress(double [] y, double [][] X) {
        this(y, X, true);
    }

    /**
     * Computes a linear regression
     *
     * @param y dependent variable
     * @param X independent variable, one row per variable, one column per measurement.
     * @param addOnes automatically adds a constant term when true
     */
    public Regress(double [] y, double [][] X, boolean addOnes) {
        // Counts the constant term as an extra coefficient; reset below when no constant is added.
        p = X.length + 1;
        // Every row of X is taken to have this many measurements, and y must have the same length.
        n = X[0].length;
        double [][] xx = new double[p][];
        if (addOnes) {
            xx[0] = new double [n];
            // This column of ones makes b[0] the constant term, and shifts the given variables to
            // b[1] onward.
            Arrays.fill(xx[0], 1.0);
            for (int i=1; i<p; ++i) {
                // The caller's rows are referenced here, not copied.
                xx[i] = X[i-1];
            }
        } else {
            xx = X;
            // no constant term, so there is one coefficient per variable
            p = X.length;
        }
        this.y = new Matrix(y, n);
        // Transposed so that rows are measurements and columns are coefficients, an n by p design
        // matrix.
        this.X = new Matrix(xx).transpose();
        QRDecomposition QR = this.X.qr();
        R = QR.getR();
        // Least-squares coefficients from back-substitution: R b = Q^T y.
        b = R.solve(QR.getQ().transpose().times(this.y));
    }

    /**
     * Regression coeffecients
     * @return the regression coeffecients computed in constructor
     */
    public double [] b() {
        return b.getColumnPackedCopy();
    }

    /**
     * Compute confidence interval for the regression coeffecients
     *
     * alpha = 0.05
     */
    public double [][] bint() {
        return bint(0.05);
    }

    /**
     * Compute confidence interval for the regression coeffecients
     *
     * Calculates the standard errors on the regression coeffecents and then calculated bounds using the students t-distribution
     * @param alpha size of confidence interval
     */
    public double [][] bint(double alpha) {
        // Row 0 holds lower bounds and row 1 upper bounds, one column per coefficient.
        double[][] bint = new double[2][p];
        // Residual degrees of freedom; with 30 measurements and 3 variables plus a constant, nu =
        // 30 - 4 = 26.
        int nu = Math.max(0, n - p);
        // With no residual degrees of freedom no interval can be formed, so both bounds are NaN.
        if (nu != 0) {
            // Half of alpha goes to each side of the interval; alpha 0.05 gives 0.975.
            double tval = new T(nu).inv(1.0 - alpha / 2.0);
            double[] se = se();
            for (int i = 0; i < p; ++i) {
                bint[0][i] = b.get(i, 0) - tval * se[i];
                bint[1][i] = b.get(i, 0) + tval * se[i];
            }
        } else {
            Arrays.fill(bint[0], Double.NaN);
            Arrays.fill(bint[1], Double.NaN);
        }
        return bint;
    }

    /**
     * Compute standard error off the regression coeffecients
     */
    public double[] se() {
        double[] se = new double[p];
        Matrix I = Matrix.identity(p, p);
        // Inverse of R. The coefficient covariance is rmse^2 times R^-1 R^-T, whose diagonal is
        // the squared row sums taken below.
        double [][] RI = R.solve(I).getArray();
        int nu = Math.max(0, n - p);
        Matrix yhat = X.times(b);
        double normr = y.minus(yhat).norm2();
        double rmse;
        if(nu != 0) {
            // Residual standard deviation, the residual norm scaled by the degrees of freedom.
            rmse = normr / Math.sqrt(nu);
        } else {
            // A NaN here makes every standard error NaN.
            rmse = Double.NaN;
        }
        for(int i=0; i<p; ++i) {
            double sei = 0;
            for(int j=0; j<p; ++j) {
                // Sum of squares of row i of R^-1 gives the i-th diagonal element of (X^T X)^-1.
                sei += RI[i][j]*RI[i][j];
            }
            se[i] = rmse * Math.sqrt(sei);
        }
        return se;
    }

    /**
     * The sampled variance of the regression problem
     * @return the residual variance, or NaN when there are no degrees of freedom
     */
    public double var() {
        Matrix.identity(p, p);
        int nu = Math.max(0, n - p);
        Matrix yhat = X.times(b);
        double normr = y.minus(yhat).norm2();
        double rmse;
        double s2;
        if(nu != 0) {
            rmse = normr / Math.sqrt(nu);
            s2 = rmse*rmse;
        } else {
            rmse = s2 = Double.NaN;
        }
        return s2;
    }

    public static void main(String [] args) {
        double X[][] = {
                { 0.686688198562101, 0.168553233225156, 0.874190815200187,
                        0.525031069538105, 0.197185726928146, 0.100512481341377,
                        0.313273904525337, 0.194513357335009, 0.185996729501522,
                        0.0470327320727672, 0.479127946998518, 0.703405204090944,
                        0.131265156497837, 0.173485259140602, 0.766750376097276,
                        0.773571066918583, 0.408921700627041, 0.747022438676573,
                        0.206126837155841, 0.373752078215476, 0.651178567507853,
                        0.358184104486454, 0.000244103837871972, 0.10265320311424,
                        0.292384741032675, 0.110342536172989, 0.52700545942737,
                        0.380756595814953, 0.376105861913462, 0.211221179557602 },
                { 0.99436482460907, 0.289607204631719, 0.428288245307416, 0.24053888173799,
                        0.736985370394301, 0.513120217022076, 0.0114874900372175,
                        0.0702450555145019, 0.608648032233421, 0.547477747102956,
                        0.458495559384346, 0.934866572699913, 0.302487367439311,
                        0.905184552494988, 0.436773783265042, 0.856975335561193,
                        0.184464776974388, 0.299506608536237, 0.807569668538668,
                        0.823419129393724, 0.205307720324634, 0.60685549611545,
                        0.420323212361114, 0.372230153238508, 0.0721854796037942,
                        0.221355700968465, 0.325266176986166, 0.748636606497987,
                        0.335445411659519, 0.83103376153439},
                { 0.184430108491532, 0.716833417172, 0.819242409811934, 0.00718170916996045,
                        0.702986019525205, 0.0860301601169771, 0.908901086034673,
                        0.900552984746431, 0.59401463325788, 0.603941165192025,
                        0.439163382369635, 0.0189674864611437, 0.786544952442192,
                        0.461015695920687, 0.290801338986867, 0.498104352270302,
                        0.639848606958915, 0.935537158481561, 0.573022599598869,
                        0.790831458191775, 0.50431782915458, 0.0697546010230456,
                        0.365579394328212, 0.292880474260487, 0.442130896003047,
                        0.893969123202362, 0.939053662092916, 0.674898795632133,
                        0.0240581892542812, 0.345986796704115},
        };
        double [] y = {2.18928455316456, 1.17978248481961, 2.78978646725023,
                0.917480477590779, 1.64482413386937, 0.700678311846406,
                1.26440735052235, 1.17267089725902, 1.39509391156029, 1.1985556844343,
                1.48677722014077, 2.00526930312174, 1.22255924608099, 1.54490691684527,
                1.94510275172543, 2.59156511533701, 1.30161372709012, 2.39893649277314,
                1.59547707862223, 2.04021232382711, 1.63692566153200, 1.08074773673605,
                0.786146710541743, 0.76884555722988, 0.831696748045178, 1.22701083316632,
                1.93769303027749, 1.85949240826365, 0.788811750471289, 1.39766524117879};
        // Thirty measurements of three variables, so four coefficients are printed with lower
        // bound, upper bound and standard error.
        Regress reg = new Regress(y,X);
        double [] b = reg.b();
        double [][] bint = reg.bint();
        double [] se = reg.se();
        for(int i=0; i<b.length; ++i) {
            System.out.println(b[i] + " " + bint[0][i] + " " + bint[1][i] + " " + se[i]);
        }
    }

}
