/*
 * Computes the matrix exponential of a square matrix by scaling and squaring with Pade
 * approximants of degree 3, 5, 7, 9 or 13. expm takes the 1-norm of the input. If the norm is at
 * most the last threshold, expm directly evaluates the smallest degree whose threshold covers the
 * norm. Otherwise it divides the matrix by 2^s, with s taken from MatrixUtil.frexp of the norm
 * ratio, forms the degree-13 approximant and squares the result s times. PadeApproximantOfDegree
 * builds an odd part U and an even part V from powers of A and the coefficients of
 * getPadeCoefficients, then combines them through MatrixUtil.gesm.
 */
package se.belbezo.math.ode.solvers;

import se.belbezo.math.linalg.MatrixUtil;

/**
 * No checks on input, and no exception handling!!!!!!!!!!.
 * <p>
 * Matrix exponential computed by scaling and squaring with Pade
 * approximants.
 */
public class Pade {
	/**
	 * Norm thresholds paired index for index with m_vals: degree m_vals[i] is chosen when the
	 * 1-norm is at most theta[i], and the last entry also decides whether scaling is needed.
	 */
	private static double[] theta = { 1.495585217958292e-002, 2.539398330063230e-001,
			9.504178996162932e-001, 2.097847961257068e+000, 5.371920351148152e+000 };
	private static int[] m_vals = { 3, 5, 7, 9, 13 };
	
	public static double[][] expm(double[][] A) {
		int n = A.length;
		double[][] F = null;
		double normA = MatrixUtil.norm1(A);
	
		// The loop below always finds an index, since the norm is at most the last threshold; e.g.
		// a norm of 0.5 exceeds 0.0149 and 0.254 and so picks degree 7.
		if ( normA <= theta[theta.length-1] ) {
			for ( int i = 0; i < m_vals.length; i++) {
				if ( normA <= theta[i] ) {
					F = PadeApproximantOfDegree(A,m_vals[i]);
					break;
				}
			}
		} else {
			int[] s = new int[1];
			// Start scaling input matrix
			double t = MatrixUtil.frexp(normA/theta[theta.length-1], s);

			// A fraction of exactly 0.5 lowers the exponent by one, so one fewer halving and one
			// fewer squaring are done.
			if ( t == 0.5 ) {
				s[0] = s[0] - 1;
			}
			int scaling = (int) Math.pow(2, s[0]);
			// A = A/scaling
			A = A.clone();
			for (int i = 0; i < n; i++) {
				A[i] = A[i].clone();
				for (int j = 0; j < n; j++) {
					A[i][j] /= (double) scaling;
				}
			}

			F = PadeApproximantOfDegree(A, m_vals[m_vals.length-1]);
			// End scaling input matrix

			// Start squaring
			for (int i = 0; i < s[0]; i++) {
				F = MatrixUtil.mxm(F, F);
			}
			// End squaring
		}
		return F;
	}

	/**
	 * Used only by main.
	 */
	private static double log2(double x) {
		return ( Math.log(x) / Math.log(2.0) );
	}

	/**
	 * Returns null for a degree other than 3, 5, 7, 9 or 13; expm only passes values from m_vals.
	 */
	private static double[][] PadeApproximantOfDegree(double[][] A, int m) {
		int n = A.length;
		double[][] A2 = null, A4 = null, A6 = null, A8=null;
		double[][] U = new double[n][], V = new double[n][];

		// Pade coefficient for the numerator (N) and denominator (D)
		double[] c = getPadeCoefficients(m);

		A2 = MatrixUtil.mxm(A, A);

		switch (m) {
		case 3:
			// initialize U and V
			for (int i = 0; i < n; i++) {
				// For degree 3, U becomes A(c3 A2 + c1 I) and V becomes c2 A2 + c0 I; the rows are
				// cloned so scaling them leaves A2 unchanged.
				U[i] = A2[i].clone();
				V[i] = A2[i].clone();

				for (int j = 0; j < n; j++) {
					U[i][j] *= c[3];
					V[i][j] *= c[2];
				}
				U[i][i] += c[1]; // Add I
				V[i][i] += c[0]; // Add I
			}
			U = MatrixUtil.mxm(A, U);
			// U holds only odd powers of A and V only even ones; both are passed together to
			// MatrixUtil.gesm.
			return MatrixUtil.gesm(MatrixUtil.mmm(V, U), MatrixUtil.mpm(U, V));
		case 5:
			// Start Powers
			A4 = MatrixUtil.mxm(A2, A2);
			// End Powers

			// initialize U and V
			for (int i = 0; i < n; i++) {
				// Degrees 5, 7 and 9 follow the same pattern with more even powers: before the
				// final multiply by A, U sums c[odd] times A^(odd-1), while V sums c[even] times
				// A^even.
				U[i] = A4[i].clone();
				V[i] = A4[i].clone();

				for (int j = 0; j < n; j++) {
					U[i][j] *= c[5];
					U[i][j] += (c[3] * A2[i][j]);
					V[i][j] *= c[4];
					V[i][j] += (c[2] * A2[i][j]);
				}
				U[i][i] += c[1]; // Add I
				V[i][i] += c[0]; // Add I
			}
			U = MatrixUtil.mxm(A, U);
			return MatrixUtil.gesm(MatrixUtil.mmm(V, U), MatrixUtil.mpm(U, V));
		case 7:
			// Start Powers
			A4 = MatrixUtil.mxm(A2, A2);
			A6 = MatrixUtil.mxm(A4, A2);
			// End Powers

			// initialize U and V
			for (int i = 0; i < n; i++) {
				U[i] = A6[i].clone();
				V[i] = A6[i].clone();

				for (int j = 0; j < n; j++) {
					U[i][j] *= c[7];
					U[i][j] += ((c[5] * A4[i][j]) + (c[3] * A2[i][j]));
					V[i][j] *= c[6];
					V[i][j] += ((c[4] * A4[i][j]) + (c[2] * A2[i][j]));
				}
				U[i][i] += c[1]; // Add I
				V[i][i] += c[0]; // Add I
			}
			U = MatrixUtil.mxm(A, U);
			return MatrixUtil.gesm(MatrixUtil.mmm(V, U), MatrixUtil.mpm(U, V));
		case 9:
			// Start Powers
			A4 = MatrixUtil.mxm(A2, A2);
			A6 = MatrixUtil.mxm(A4, A2);
			A8 = MatrixUtil.mxm(A6, A2);
			// End Powers

			// initialize U and V
			for (int i = 0; i < n; i++) {
				U[i] = A8[i].clone();
				V[i] = A8[i].clone();

				for (int j = 0; j < n; j++) {
					U[i][j] *= c[9];
					U[i][j] += (c[7] * A6[i][j]) + (c[5] * A4[i][j]) + (c[3] * A2[i][j]);
					V[i][j] *= c[8];
					V[i][j] += (c[6] * A6[i][j]) + (c[4] * A4[i][j]) + (c[2] * A2[i][j]);
				}
				U[i][i] += c[1]; // Add I
				V[i][i] += c[0]; // Add I
			}
			U = MatrixUtil.mxm(A, U);
			return MatrixUtil.gesm(MatrixUtil.mmm(V, U), MatrixUtil.mpm(U, V));
		case 13:
			// Start Powers
			A4 = MatrixUtil.mxm(A2, A2);
			A6 = MatrixUtil.mxm(A4, A2);
			// End Powers

			// initialize U and V
			for (int i = 0; i < n; i++) {
				// Degree 13 reuses A6 instead of forming A8 to A12. The high terms c13 A6 + c11 A4
				// + c9 A2 (and c12, c10, c8 for V) are multiplied by A6, then the terms up to A6
				// and the identity are added.
				U[i] = A6[i].clone();
				V[i] = A6[i].clone();

				for (int j = 0; j < n; j++) {
					U[i][j] *= c[13];
					U[i][j] += (c[11] * A4[i][j]) + (c[9] * A2[i][j]);
					V[i][j] *= c[12];
					V[i][j] += (c[10] * A4[i][j]) + (c[8] * A2[i][j]);
				}
			}
			U = MatrixUtil.mxm(A6, U);
			V = MatrixUtil.mxm(A6, V);

			for (int i = 0; i < n; i++) {
				for (int j = 0; j < n; j++) {
					U[i][j] += (c[7] * A6[i][j]) + (c[5] * A4[i][j]) + (c[3] * A2[i][j]);
					V[i][j] += (c[6] * A6[i][j]) + (c[4] * A4[i][j]) + (c[2] * A2[i][j]);
				}
				U[i][i] += c[1]; // Add I
				V[i][i] += c[0]; // Add I
			}

			U = MatrixUtil.mxm(A, U);
			return MatrixUtil.gesm(MatrixUtil.mmm(V, U), MatrixUtil.mpm(U, V));
		default:
			break;
		}

		return null;
	}

	/**
	 * Coefficient c[j] multiplies A^j; for degree 3 the list 120, 60, 12, 1 gives U = A(A2 + 60 I)
	 * and V = 12 A2 + 120 I.
	 */
	private static double[] getPadeCoefficients(int m) {
		switch (m) {
		case 3:
			return new double[] { 120, 60, 12, 1 };
		case 5:
			return new double[] { 30240, 15120, 3360, 420, 30, 1 };
		case 7:
			return new double[] { 17297280, 8648640, 1995840, 277200, 25200, 1512, 56, 1 };
		case 9:
			return new double[] { 17643225600.0, 8821612800.0, 2075673600.0,
					302702400.0, 30270240.0, 2162160.0, 110880.0, 3960.0, 90.0, 1 };
		case 13:
			return new double[] { 64764752532480000.0, 32382376266240000.0,
					7771770303897600.0, 1187353796428800.0, 129060195264000.0,
					10559470521600.0, 670442572800.0, 33522128640.0, 1323241920.0,
					40840800.0, 960960.0, 16380.0, 182.0, 1.0 };
		default:
			return null;
		}
	}
	
	/**
	 * Prints exp of a fixed 3x3 matrix and its product with (1, 2, 3). It also prints both norms
	 * of the input, log2(1.3031), and the frexp fraction and exponent of 1.3031.
	 */
	public static void main(String[] args) {
		double[][] test = {{1,2,3},{1,2,3},{1,1,1}};
		test = expm(test);
		for (int i = 0; i < test.length; i++) {
			for (int j = 0; j < test.length; j++) {
				System.out.print(test[i][j] + " ");
			}
			System.out.println("");
		}
		double[] val = MatrixUtil.mxv(test, new double[]{1,2,3});
		for (int i = 0; i < val.length; i++) {
			System.out.print(val[i] + " ");
		}
		System.out.println("");
		System.out.println(MatrixUtil.norm1(new double[][]{{1,2,3},{1,2,3},{1,1,1}}));
		System.out.println(MatrixUtil.normInf(new double[][]{{1,2,3},{1,2,3},{1,1,1}}));
		System.out.println(log2(1.3031));
		int[] eptr = new int[1];
		System.out.println(MatrixUtil.frexp(1.3031,eptr));
		System.out.println(eptr[0]);
	}
}
