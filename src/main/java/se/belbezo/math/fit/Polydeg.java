/*
 * Picks a polynomial degree for y against x by fitting ever higher degrees in an orthogonal
 * polynomial basis and scoring each fit with AIC. Column j of PL holds the degree-j basis
 * polynomial at each x. Each column comes from the two before it. The search stops after three
 * degrees in a row fail to lower the best AIC, or when the degree reaches the number of points.
 */
package se.belbezo.math.fit;

import java.util.Arrays;

import se.belbezo.math.stat.Descriptive;

public class Polydeg {
	public static void main(String[] args) {
		 int p = deg(new double[] {1, 4, 2, 3, 4,4,4,4}, new double[] {3, 20, 99, 8, 9,10,100,1});
		 System.out.println(p+"");
	}	

	/** Calculates the best degree for polynomial fit according to AIC
	 * using Forward orthogonal search (FOS)
	 * @param x  Explaining
	 * @param y  Dependent
	 * @return  Best degree to use for polynomial fit
	 */
	public static int deg(double[] x, double[] y) {
		int N = x.length;
		double[] ys = new double[N];
		Arrays.fill(ys, Descriptive.mean(y));
		// Baseline score is the degree-zero fit, a constant equal to the mean of y, counted as one
		// parameter.
		double AIC = 0.0;
		for (int i = 0; i < N; i++) {
			AIC = AIC + Math.pow( (ys[i] - y[i]),2);
		}
		AIC = AIC * (2 * Math.PI / N);
		AIC = 2 + N * ( Math.log(AIC) + 1);
		double p1 = Descriptive.mean(x);
		
		double[][] PL = new double[N][N];
		for (int i = 0; i < N; i++) {
			PL[i][0] = 1;
			PL[i][1] = (x[i] - p1);
		}
	    int n = 1, nit = 0;
		while (nit < 3) {

			if (n > 1){
				double p1n = 0, p1t = 0, p2n = 0, p2t = 0;
				for (int i = 0; i < N; i++) {
					p1n = p1n + PL[i][n - 1] * PL[i][n - 1];
					p1t = p1t + x[i] * PL[i][n - 1] * PL[i][n - 1];
					p2n = p2n + PL[i][n - 2] * PL[i][n - 2];
					p2t = p2t + x[i] * PL[i][n - 2] * PL[i][n - 1];
				}
				// These coefficients keep the new column orthogonal to the earlier columns, so y
				// can be projected onto each column on its own.
				p1 = p1t / p1n;
				double p2 = p2t / p2n;
			
			for (int i = 0; i < N; i++) {
				PL[i][n] = ( (x[i] - p1) * PL[i][n - 1] ) - ( p2 * PL[i][n - 2] );	
			}
			}
			double[] tmp = new double[n + 1];
			for (int j = 0; j < n + 1; j++) {
				double pl2sum=0;
				tmp[j] = 0;
				for (int i = 0; i < N; i++){
					pl2sum = pl2sum + PL[i][j] * PL[i][j];	 
					tmp[j] = tmp[j] + y[i] * PL[i][j];
				}
			     tmp[j] = tmp[j] / pl2sum;
			}
			for (int i = 0; i < N; i++) {
				ys[i] = PL[i][0] * tmp[0];
				for (int j = 1; j < n + 1; j++) {
					ys[i] = ys[i] + PL[i][j] * tmp[j];
				}
			}
		    double aic = 0;
		    for (int i = 0; i < N; i++) {
				aic = aic + Math.pow( (ys[i] - y[i]), 2);
			}
		    aic = aic * (2 * Math.PI / N);
			aic = 2 * (n + 1) + N * ( Math.log(aic) + 1);
			// A tie counts as a failure, so a higher degree is kept only if it strictly lowers the
			// AIC.
			if (aic >= AIC) {
				nit++;
			} else {
				nit = 0;
				AIC = aic;
			}

			n++;
			if (n >= N) {
				break;
			}
		}
		// Step back over the trailing failures: if degree 2 was best and degrees 3, 4 and 5
		// failed, then nit is 3 and n is 6, giving 6 - 4 = 2.
		n = n - (nit + 1);
		return n;
	}
}
