package se.belbezo.math.jampack;

/** Solution of complex linear systems.
 */
public class Solve {
    /** @return X solving A*X = B for a square nonsingular A, by LU decomposition with partial pivoting. */
    public static Zmat aib(Zmat A, Zmat B) throws JampackException {
        int n = A.re.length;
        if (B.re.length != n)
            throw new JampackException("Solve.aib: nonconformal A and B");
        Zludpp lu = new Zludpp(A);
        double[][] lr = lu.L.re, li = lu.L.im, ur = lu.U.re, ui = lu.U.im;
        Zmat X = new Zmat(B.re, B.im);
        double[][] xr = X.re, xi = X.im;
        for (int c = 0; c < B.re[0].length; c++) {
            double[] yr = new double[n], yi = new double[n];
            // forward substitution with the rows of L in pivot order
            for (int k = 0; k < n; k++) {
                int r = lu.pvt[k];
                double sr = B.re[r][c], si = B.im[r][c];
                for (int j = 0; j < k; j++) {
                    sr -= lr[r][j] * yr[j] - li[r][j] * yi[j];
                    si -= lr[r][j] * yi[j] + li[r][j] * yr[j];
                }
                yr[k] = sr;
                yi[k] = si;
            }
            // back substitution with U
            for (int k = n - 1; k >= 0; k--) {
                double sr = yr[k], si = yi[k];
                for (int j = k + 1; j < n; j++) {
                    sr -= ur[k][j] * xr[j][c] - ui[k][j] * xi[j][c];
                    si -= ur[k][j] * xi[j][c] + ui[k][j] * xr[j][c];
                }
                double d = ur[k][k] * ur[k][k] + ui[k][k] * ui[k][k];
                if (d == 0)
                    throw new JampackException("Solve.aib: singular matrix");
                xr[k][c] = (sr * ur[k][k] + si * ui[k][k]) / d;
                xi[k][c] = (si * ur[k][k] - sr * ui[k][k]) / d;
            }
        }
        return X;
    }
}
