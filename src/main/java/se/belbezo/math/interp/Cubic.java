package se.belbezo.math.interp;

import java.util.Arrays;

/** Interpolation using piecewise Cubic splines.
 */
public class Cubic { //Builds on PP
    PP pp;
    /**
     * x must ascend with at least two points. Equal neighbouring x values give h = 0 and
     * non-finite slopes.
     */
    public Cubic(double[] x, double[] y){
        generatePP(x,y);
    }
    
    private void generatePP(double[] x, double[] y){
        int n=x.length;
        double[] h = new double[n - 1];
        double[] del = new double[n - 1];

        for (int i = 0; i < n - 1; i++) {
            h[i] = x[i + 1] - x[i];
            del[i] = (y[i + 1] - y[i]) / h[i];
        }
        
       double[] slopes=pchipslopes(x,y,del,h);
       pp=PP.pwch(x, y, slopes, h, del);
    }
    /**
     * Slopes are chosen so the curve follows the data's direction on each segment and puts a flat
     * slope at local extrema, avoiding overshoot.
     */
    private double[] pchipslopes(double[] x, double[] y, double[]del, double[] h) {
        //Calculate d=PCHIPSLOPES(x,y) computes the first derivatives,
        //   d(k) = P(x(k)), of the piecewise cubic interpolant P(x)
        //   to the data (x,y), k = 1,...,length(x).
        int n = x.length;
        double d[]=new double[y.length];
        // Two points: the slope is constant.
        if (n == 2) {
            Arrays.fill(d, del[0]);
            return d;
        }
        // k collects interior points whose two neighbouring segments slope the same way. A zero
        // slope has neither sign, so points at a turn or next to a flat segment keep d = 0.
        int[] k = new int[n - 2];
        int nTrue = 0;
        for (int i = 0; i < n - 2; i++) {
            if (Math.signum(del[i]) * Math.signum(del[i + 1]) > 0) {
                k[nTrue++] = i;
            }
        }
        for (int i = 0; i < nTrue; i++) {
            // Slope at points where del(k-1) and del(k) have
            // the same sign.
            double hs = h[k[i]] + h[k[i] + 1];
            // w1 + w2 = 1, and the slope is a weighted harmonic mean of the two segment slopes.
            // With equal h and slopes 1 and 3, d = 1.5.
            double w1 = (h[k[i]] + hs) /(3 * hs);
            double w2 = (hs + h[k[i] + 1]) /( 3 * hs);
            double dmax = Math.max(Math.abs(del[k[i]]), Math.abs(del[k[i] + 1]));
            double dmin = Math.min(Math.abs(del[k[i]]), Math.abs(del[k[i] + 1]));
            // Scaling by dmax keeps the product of the two slopes from overflowing.
            d[k[i] + 1] = dmin / (w1 * (del[k[i]] / dmax) + w2 * (del[k[i] + 1] / dmax));
        }

        // Slopes at end points.
        d[0] = ((2 * h[0] + h[1]) * del[0] - h[0] * del[1]) / (h[0] + h[1]);
        // Slope should have the same sign as Del(1).
        if (Math.signum(d[0]) != Math.signum(del[0])) {
            d[0] = 0;
        } // If Del(1) and Del(2) differ in sign, limit d(1) to 3*Del(1).
        else if (Math.signum(del[0]) != Math.signum(del[1]) && Math.abs(d[0]) > Math.abs(3 * del[0])) {
            d[0] = 3 * del[0];
        }
        // Slope should be constrained to ensure appearance of shape preservation

        d[n - 1] = ((2 * h[n - 2] + h[n - 3]) * del[n - 2] - h[n - 2] * del[n - 3]) / (h[n - 2] + h[n - 3]);
        // Slope should have the same sign as del[n-2].
        if (Math.signum(d[n - 1]) != Math.signum(del[n - 2])) {
            d[n - 1] = 0;
        } // If del[n-2] and del[n-3] differ in sign, limit d[n-1] to 3*del[n-2].
        else if (Math.signum(del[n - 2]) != Math.signum(del[n - 3]) && Math.abs(d[n - 1]) > Math.abs(3 * del[n - 2])) {
            d[n - 1] = 3 * del[n - 2];
        }
        return d;
    }
    /** Evaluates interpolation function.
	 * @param xx Point to evaluate at.
	 * @return Interpolated y.
	 */
	public double val(double xx){
		return pp.val(xx);
	}

	/** Evaluates interpolation function.
	 * @param xx Can be a vector.
	 * @return Interpolated y.
	 */
	public  double[] val(double[] xx) {
		return pp.val(xx);
	}
    public static void main(String[] args) {
        Cubic spline=new Cubic(new double[]{1,2},new double[]{0.2,4});
            double res = spline.val(2);
            System.out.println(" " + res);
        spline=new Cubic(new double[]{1,2,5},new double[]{0.2,4,2});
            res = spline.val(2.1);
            System.out.println(" " + res);
         spline=new Cubic(new double[]{0.32500000000000007,1.226,1.9609999999999999,2.718},new double[]{1.0986123,2.1972246,2.944439,3.6635616});
            res = spline.val(1.5481834030192139);
            System.out.println(" " + res+" (2.536504992377219)");   
    }
}//class Cubic
