package se.belbezo.math.fit;

import Jama.Matrix;
import Jama.QRDecomposition;

import se.belbezo.math.stat.Descriptive;

/** 
 * Title: Polyfit<br>
 * Description: Small helper class for polynomial fit.
 */
public class Polyfit {
	public static void main(String[] args) {
		 double[] p = Polyfit.fit(new double[] {1, 4, 2, 3, 4,4,4,4}, new double[] {3, 20, 99, 8, 9,10,100,1}, 2);
		 for(int i=0; i<p.length;i++) System.out.println(p[i]);
	}	
	/**
	 *  
	 * @param x  Explaining function
	 * @param y  Dependent function
	 * @param n  Degree of polynomial
	 * @return An array with coefficients
	 */
	public static double[] fit(double[] x, double[] y, int n) {
		// Returns null, after printing a message, when the lengths differ or the degree is too
		// high.
		double[] p = null;

		int length = x.length;

		if (y.length != length) {
			System.out.println("X and Y vectors must be the same size.");
			return p;
		}

		// Degree n needs n+1 coefficients, so there must be more than n points.
		if (n >= length) {
			System.out.println("Polynomial is not unique; degree >= number of data points.");
			return p;
		}

		// Form the Vandermonde matrix.
		double[][] V = new double[length][n + 1];
		for (int i = 0; i < length; i++) {
			for (int j = 0; j < n + 1; j++) {
				// Columns run from x^n down to x^0, so p[0] is the highest-power coefficient. For
				// n = 2, p = {a, b, c} means a·x² + b·x + c.
				V[i][j] = Math.pow(x[i], (n - j));
			}
		}
		// Make a QR factorization of the Vandermonde matrix
		QRDecomposition QR = new Matrix(V).qr();

		// Extract Q and R
		Matrix R = QR.getR();
		Matrix Q = QR.getQ();

		if (R.getColumnDimension() > R.getRowDimension()) {
			System.out.println("Polynomial is not unique; degree >= number of data points.");
		} else if (R.cond() > 10000000000.0) {
			System.out.println("Polynomial is badly conditioned. Add points with distinct X");
			System.out.println("values, reduce the degree of the polynomial, or try centering");
			System.out.println("and scaling.");
		}

		// Least squares via QR: solving R·p = Qᵀy avoids forming VᵀV, which would square the
		// condition number.
		p = (R.solve(Q.transpose().times(new Matrix(y, length)))).getColumnPackedCopy();
		return p;
	}

	/**
	 * Fits a polynomial, optionally centering and scaling x by its
	 * mean and standard deviation first.
	 * 
	 * @param x
	 * @param y
	 * @param n
	 * @param centerAndScaleX
	 * @return
	 */
	public static double[] fit(double[] x, double[] y,
                               int n, boolean centerAndScaleX) {

		if (!centerAndScaleX) {
			return fit(x, y, n);
		} else {
			double[] x_centeredAndScaled = new double[x.length];
			double mu, sigma;
			mu = Descriptive.mean(x);
			sigma = Descriptive.std(x);
			
			for (int i = 0; i < x.length; i++) {
				// The coefficients then apply to (x - mu)/sigma, so x must be transformed the same
				// way before evaluating. A zero standard deviation gives non-finite values.
				x_centeredAndScaled[i] = (x[i] - mu) / sigma;
			}
			return fit(x_centeredAndScaled, y, n);
		}
	}

}
