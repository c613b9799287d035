package se.belbezo.math.ode.solvers;

import se.belbezo.math.linalg.MatrixUtil;

/**
 * Krylov - Krylov subspace projection methods for time dependent problems.
 * Calculates an approximation to the product w = exp(t*A)*v using Krylov
 * subspace projection techniques, using the Arnoldi algorithm. The accuracy of
 * the approximation is then checked using the error local error estimate, and
 * if necessary, subsequent orthogonalization steps are performed, and the
 * stepsize is reduced if needed.
 * 
 */
public class Krylov {

	/**
	 * Calculate Krylov subspace projection with default tolerance and m value.
	 * 
	 * @param t
	 *            - scalar
	 * @param A
	 *            - dense nxn matrix
	 * @param v
	 *            - vector of dimension n
	 * @return w - vector of dimension n such that w=exp(t*A)*v
	 * @throws Exception
	 */
	public static double[] expv(double t, double[][] A, double[] v)
			throws Exception {
		return expv(t, A, v, 1.0e-7);
	}

	/**
	 * Calculate Krylov subspace projection with default m value.
	 * 
	 * @param t
	 *            - scalar
	 * @param A
	 *            - dense nxn matrix
	 * @param v
	 *            - vector of dimension n
	 * @param tol
	 *            - tolerance (optional), default = 1e-7
	 * @return w - vector of dimension n such that w=exp(t*A)*v
	 * @throws Exception
	 */
	public static double[] expv(double t, double[][] A, double[] v, double tol)
			throws Exception {
		// err and hump are one-element arrays used as output parameters; here their results are
		// discarded.
		return expv(t, A, v, tol, 30, new double[] { 0.0 }, new double[] { 0.0 });
	}

	/**
	 * Calculate Krylov subspace projection
	 * 
	 * @param t
	 *            - scalar
	 * @param Amat
	 *            - dense nxn matrix
	 * @param v
	 *            - vector of dimension n
	 * @param tol
	 *            - tolerance (optional), default = 1e-7
	 * @param m
	 *            - maximum dimension of the Krylov subspace (optional), default
	 *            = 30
	 * @param err
	 *            - approximate total error (output)
	 * @param hump
	 *            - maximum use of the hump (output). hump = max|exp(sA)|/|exp(tA)|.
	 * @return w - vector of dimension n such that w=exp(t*A)*v
	 * @throws Exception
	 */
	public static double[] expv(double t, double[][] Amat, double[] v,
			double tol, int m, double[] err, double[] hump) throws Exception {
		return expv(t, Amat, null, v, tol, m, err, hump);
	}

	/**
	 * Calculate Krylov subspace projection with default tolerance and m value.
	 * 
	 * @param t
	 *            - scalar
	 * @param A
	 *            - nxn matrix in vector form
	 * @param v
	 *            - vector of dimension n
	 * @return w - vector of dimension n such that w = exp(t*A)*v
	 * @throws Exception
	 */
	public static double[] expv(double t, double[] A, double[] v)
			throws Exception {
		return expv(t, A, v, 1.0e-7);
	}

	public static double[] expv(double t, double[] A, double[] v, double tol)
			throws Exception {
		return expv(t, A, v, tol, 30, new double[] { 0.0 }, new double[] { 0.0 });
	}

	/**
	 * Calculate Krylov subspace projection
	 * 
	 * @param t
	 *            - scalar
	 * @param Amat
	 *            - nxn matrix in vector form
	 * @param v
	 *            - vector of dimension n
	 * @param tol
	 *            - tolerance (optional), default = 1e-7
	 * @param m
	 *            - maximum dimension of the Krylov subspace (optional), default
	 *            = 30
	 * @param err
	 *            - approximate total error (output)
	 * @param hump
	 *            - maximum use of the hump (output). hump = max|exp(sA)|/|exp(tA)|.
	 * @return w - vector of dimension n such that w = exp(t*A)*v
	 * @throws Exception
	 */
	public static double[] expv(double t, double[] Amat, double[] v,
			double tol, int m, double[] err, double[] hump) throws Exception {
		return expv(t, null, Amat, v, tol, m, err, hump);
	}

	/**
	 * Calculate Krylov subspace projection
	 * 
	 * @param t
	 *            - scalar
	 * @param Amat
	 *            - nxn matrix, or null if Avec is used
	 * @param Avec
	 *            - nxn matrix in vector form, used when Amat is null
	 * @param v
	 *            - vector of dimension n
	 * @param tol
	 *            - tolerance (optional), default = 1e-7
	 * @param m
	 *            - maximum dimension of the Krylov subspace (optional), default
	 *            = 30
	 * @param err
	 *            - approximate total error (output)
	 * @param hump
	 *            - maximum use of the hump (output). hump = max|exp(sA)|/|exp(tA)|.
	 * @return w - vector of dimension n such that w = exp(t*A)*v
	 * @throws Exception
	 */
	private static double[] expv(double t, double[][] Amat, double[] Avec,
			double[] v, double tol, int m, double[] err, double[] hump)
			throws Exception {

		// original matlab defaults
		int n = v.length;
		// The Krylov basis cannot have more than n vectors.
		m = Math.min(n, m);
		double anorm;
		// calculate anorm differently for full and vector form
		if (Amat == null)
			anorm = MatrixUtil.normInfMat(Avec, n);
		else
			anorm = MatrixUtil.normInf(Amat);

		int mxrej = 10;
		double btol = 1.0e-7;
		double gamma = 0.9;
		double delta = 1.2;
		int mb = m;
		// Steps run over |t|; the sign is applied when H is scaled, so a negative t runs backward.
		double t_out = Math.abs(t);
		double s_error = 0;
		// Roundoff floor for the per-step error: anorm times machine epsilon.
		double rndoff = anorm * Math.ulp(1.0);

		int k1 = 2;
		double xm = 1.0 / m;
		double normv = MatrixUtil.norm(v);
		double beta = normv;
		// Stirling's approximation of (m+1)!, used in the a priori bound for the first step.
		double fact = Math.pow((m + 1) / Math.exp(1.0), m + 1)
				* Math.sqrt(2 * Math.PI * (m + 1));
		// v and A must be nonzero: a beta or anorm of 0 makes t_new infinite or NaN.
		double t_new = Math.pow(fact * tol / (4 * beta * anorm), xm) / anorm;
		// Rounds t_new up to two significant digits, e.g. 0.012345 becomes 0.013.
		double s = Math.pow(10, Math.floor(Math.log10(t_new)) - 1);
		t_new = Math.ceil(t_new / s) * s;
		double sgn = Math.signum(t);
		double t_now = 0;
		int nstep = 0;

		double[] w = v.clone();
		hump[0] = normv;
		double avnorm = 0;
		while (t_now < t_out) {
			nstep++;

			double t_step = Math.min(t_out - t_now, t_new);

			// V holds the orthonormal Arnoldi basis; H has m+2 rows and columns to fit the
			// augmented entries used for the error estimate.
			double[][] V = new double[n][m + 1];
			double[][] H = new double[m + 2][m + 2];
			for (int i = 0; i < n; i++) {
				V[i][0] = w[i] / beta;
			}
			// ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----
			// ---- ---- ---- ---- ---- ---- ----
			for (int j = 0; j < m; j++) {
				// -- Compute H[ij] and the next Arnoldi vector
				// p=A*V(:,j)
				double[] Vj = new double[n];
				for (int i = 0; i < n; i++) {
					Vj[i] = V[i][j];
				}
				double[] p;
				if (Amat == null) {
					p = MatrixUtil.mxv(Avec, Vj);
				} else {
					p = MatrixUtil.mxv(Amat, Vj);
				}
				// Modified Gram-Schmidt: p is reduced after each projection, so later H entries
				// use the reduced p.
				for (int i = 0; i <= j; i++) {
					H[i][j] = 0;
					for (int k = 0; k < n; k++) {
						H[i][j] += V[k][i] * p[k];
					}
					// orthogonalization p = p0 - h * v1
					for (int k = 0; k < n; k++) {
						p[k] -= H[i][j] * V[k][i];
					}
				}
				s = MatrixUtil.norm(p);
				// Breakdown means the basis spans an invariant subspace and the projection is
				// exact. The whole remaining interval is then taken in one step, and k1 = 0 drops
				// the augmented part. Since t_now then reaches t_out, k1 = 0 never carries into
				// another step.
				if (s < btol) {
					k1 = 0;
					mb = j + 1;
					t_step = t_out - t_now;
					break;
				}
				H[j + 1][j] = s;

				// next Arnoldi vector
				for (int i = 0; i < n; i++) {
					V[i][j + 1] = p[i] / s;
				}

			}
			// ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----
			// ---- ---- ---- ---- ---- ---- ----
			if (k1 != 0) {
				// The augmented entries make exp(H) yield the extra coefficients F[m][0] and
				// F[m+1][0]; avnorm is the norm of A times the last basis vector.
				H[m + 1][m] = 1.0;
				double[] Vm1 = new double[n];
				for (int i = 0; i < n; i++) {
					Vm1[i] = V[i][m];
				}
				if (Amat == null) {
					avnorm = MatrixUtil.norm(MatrixUtil.mxv(Avec, Vm1));
				} else {
					avnorm = MatrixUtil.norm(MatrixUtil.mxv(Amat, Vm1));
				}
			}

			// ---- set 1 error estimates ---- ---- ---- ---- ---- ----
			double err_loc = 0;
			int mx = 0;
			double[][] F = null;
			int ireject;
			// At most mxrej + 1 = 11 attempts; each rejection shrinks t_step, and the 11th failure
			// throws.
			for (ireject = 0; ireject <= mxrej; ireject++) {
				mx = mb + k1;
				double[][] Hmx = new double[mx][mx];
				for (int i = 0; i < mx; i++) {
					for (int j = 0; j < mx; j++) {
						Hmx[i][j] = sgn * t_step * H[i][j];
					}
				}

				F = Pade.expm(Hmx);

				// error estimate
				if (k1 == 0) {
					err_loc = btol;
					break;
				} else {
					// phi1 and phi2 are two error estimates; which one is used, and the exponent
					// xm, depends on how fast they decrease.
					double phi1 = Math.abs(beta * F[m][0]);
					double phi2 = Math.abs(beta * F[m + 1][0] * avnorm);
					if (phi1 > 10 * phi2) {
						err_loc = phi2;
						xm = 1.0 / m;
					} else if (phi1 > phi2) {
						err_loc = (phi1 * phi2) / (phi1 - phi2);
						xm = 1.0 / m;
					} else {
						err_loc = phi1;
						xm = 1.0 / (m - 1);
					}
				}
				// The tolerance is per unit time, with delta = 1.2 as slack.
				if (err_loc <= delta * t_step * tol) {
					break;
				} else {
					// Shrinks by the error ratio to the power xm, times the safety factor gamma =
					// 0.9, then rounds to two significant digits.
					t_step *= gamma * Math.pow(t_step * tol / err_loc, xm);
					s = Math.pow(10, Math.floor(Math.log10(t_step)) - 1);
					t_step = Math.ceil(t_step / s) * s;
					if (ireject == mxrej) {
						throw new Exception(
								"The requested tolerance is too high");
					}
				}
			}
			// ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----
			// ---- ---- ---- ---- ---- ---- ----
			mx = mb + Math.max(0, k1 - 1);
			// Uses m+1 basis vectors normally and only mb after breakdown.
			double[][] Vmx = new double[n][mx];
			for (int i = 0; i < n; i++) {
				for (int j = 0; j < mx; j++) {
					Vmx[i][j] = V[i][j];
				}
			}

			double[] Fmx = new double[mx];
			for (int i = 0; i < mx; i++) {
				Fmx[i] = beta * F[i][0];
			}
			// w = beta * V * the first column of exp(H); beta is then reused as the norm for the
			// next step's first basis vector.
			w = MatrixUtil.mxv(Vmx, Fmx);
			beta = MatrixUtil.norm(w);
			hump[0] = Math.max(hump[0], beta);

			// --- ---
			t_now = t_now + t_step;
			// The next step grows or shrinks from the accepted error by the same rule as a
			// rejection.
			t_new = gamma * t_step * Math.pow(t_step * tol / err_loc, xm);
			s = Math.pow(10, Math.floor(Math.log10(t_new)) - 1);
			t_new = Math.ceil(t_new / s) * s;

			// Errors below roundoff level are counted as rndoff.
			err_loc = Math.max(err_loc, rndoff);
			s_error = s_error + err_loc;
		}
		// ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----
		// ---- ---- ---- ---- ---- ---- ----
		err[0] = s_error;
		// hump becomes the ratio of the largest intermediate norm to the norm of v.
		hump[0] = hump[0] / normv;
		System.out.println("Number of steps: " + nstep);

		return w;
	}

	/**
	 * Runs the same 3x3 matrix in both forms, with m = 3 equal to n.
	 */
	public static void main(String args[]) {
		try {
			double[] testVec;
			double[] testMat;
			double[] err = new double[1];
			double[] hump = new double[1];

			// matrix test
			testMat = expv(1.0, new double[][] { { 1, 2, 3 }, { 1, 2, 3 },
					{ 1, 1, 1 } }, new double[] { 1, 2, 3 }, 1.0e-7, 3, err,
					hump);
			for (int i = 0; i < testMat.length; i++)
				System.out.print(testMat[i] + " ");
			System.out.println("\nerr: " + err[0]);
			System.out.println("hump: " + hump[0]);

			// vector form matrix test
			testVec = expv(1.0, new double[] { 1, 2, 3, 1, 2, 3, 1, 1, 1 },
					new double[] { 1, 2, 3 }, 1.0e-7, 3, err, hump);

			for (int i = 0; i < testVec.length; i++)
				System.out.print(testVec[i] + " ");
			System.out.println("\nerr: " + err[0]);
			System.out.println("hump: " + hump[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
