package se.belbezo.math.jampack;

/** LU decomposition with partial pivoting of a square complex matrix A: A = L*U with U upper triangular
 * and L the unit lower triangular factor with its rows put back in the order of A (L = P'*L0 where P*A = L0*U),
 * so that A\B = U\(L\B). A zero pivot is left in U.
 */
public class Zludpp {
    public final Zmat L;
    public final Zmat U;
    /** pvt[k]: the row of A (and of L) that became row k of U. */
    final int[] pvt;

    public Zludpp(Zmat A) throws JampackException {
        int n = A.re.length;
        if (n == 0 || A.re[0].length != n)
            throw new JampackException("Zludpp: matrix not square");
        Zmat W = new Zmat(A.re, A.im);
        double[][] ar = W.re, ai = W.im;
        pvt = new int[n];
        for (int i = 0; i < n; i++) pvt[i] = i;
        for (int k = 0; k < n; k++) {
            int p = k;
            for (int i = k + 1; i < n; i++)
                if (Math.hypot(ar[i][k], ai[i][k]) > Math.hypot(ar[p][k], ai[p][k])) p = i;
            double[] t = ar[p]; ar[p] = ar[k]; ar[k] = t;
            t = ai[p]; ai[p] = ai[k]; ai[k] = t;
            int s = pvt[p]; pvt[p] = pvt[k]; pvt[k] = s;
            double d = ar[k][k] * ar[k][k] + ai[k][k] * ai[k][k];
            if (d == 0) continue;
            for (int i = k + 1; i < n; i++) {
                // multiplier m = a(i,k)/a(k,k), kept in the lower part
                double mr = (ar[i][k] * ar[k][k] + ai[i][k] * ai[k][k]) / d;
                double mi = (ai[i][k] * ar[k][k] - ar[i][k] * ai[k][k]) / d;
                ar[i][k] = mr;
                ai[i][k] = mi;
                if (mr == 0 && mi == 0) continue;
                for (int j = k + 1; j < n; j++) {
                    ar[i][j] -= mr * ar[k][j] - mi * ai[k][j];
                    ai[i][j] -= mr * ai[k][j] + mi * ar[k][j];
                }
            }
        }
        double[][] lr = new double[n][n], li = new double[n][n], ur = new double[n][n], ui = new double[n][n];
        for (int k = 0; k < n; k++) {
            lr[pvt[k]][k] = 1;
            for (int j = 0; j < n; j++) {
                if (j < k) {
                    lr[pvt[k]][j] = ar[k][j];
                    li[pvt[k]][j] = ai[k][j];
                } else {
                    ur[k][j] = ar[k][j];
                    ui[k][j] = ai[k][j];
                }
            }
        }
        L = new Zmat(lr, li);
        U = new Zmat(ur, ui);
    }
}
