package se.belbezo.math.interp;

/**
 * Piecewise polynomial, for use by classes Spline, Cubic...
 * Is stored in coded form, such that val evaluates nested polynomial.
 */
public class PP {
    String form = "pp";
    double[] breaks;
    double[] c1;
    double[] c2;
    double[] c3;
    double[] c4;
    int intervals;
    /**
     * Each interval i holds a polynomial in t = x - breaks[i], with coefficients stored highest
     * power first. order counts the coefficient arrays in use.
     */
    int order;
    /**
     * breaks must ascend, and each coefficient array has one entry per interval, breaks.length - 1
     * in all.
     */
    PP(double[] breaks,double[] c1,double[] c2){
        this.breaks=breaks;
        this.c2=c2;
        this.c1=c1;
        intervals=breaks.length-1;
        order=2;
    }
    PP(double[] breaks,double[] c1,double[] c2,double[] c3){
        this(breaks,c1,c2);
        this.c3=c3;
        order=3;
    }
    PP(double[] breaks,double[] c1,double[] c2,double[] c3,double[] c4){
        this(breaks,c1,c2,c3);
        this.c4=c4;
        order=4;
    }
    
    /** Creates a  piecewise polynomial splines all together that has s prescribed slopes.
     * A cubic unique hermite polynomial.
     * @param x              x coordinates.
     * @param y              y coordinates.
     * @param s              Slopes.
     * @param dx             x - Change towards next break.
     * @param divdif         Difference in y divided with dx.
     * @return                An instance of a piecewise polynomial
     */
    protected static PP pwch(double[] x, double[] y,  double[] s,double[] dx,double[] divdif) {

        int n = x.length;
        double[] dzzdx = new double[n-1];
        double[] dzdxdx = new double[n-1];
        for (int i = 0; i < n - 1; i++) {
            dzzdx[i] = (divdif[i] - s[i]) / dx[i];
            dzdxdx[i] = (s[i + 1] - divdif[i]) / dx[i];
        }
        double[] c1 = new double[n - 1];
        double[] c2 = new double[n - 1];
        double[] c3 = new double[n - 1];
        double[] c4 = new double[n - 1];

        for (int i = 0; i < n - 1; i++) {
            // c1 = (s[i] + s[i+1] - 2·divdif)/dx² and c2 = (3·divdif - 2·s[i] - s[i+1])/dx, which
            // matches y and s at both ends. For y 0→1, dx 1 and both slopes 1, c1 = c2 = 0: a
            // straight line.
            c1[i] = (dzdxdx[i] - dzzdx[i]) / dx[i];
            c2[i] = 2 * dzzdx[i] - dzdxdx[i];
            c3[i] = s[i];
            c4[i] = y[i];
        }
        return new PP(x, c1, c2, c3, c4);
    }
    
    /** Evaluates interpolation function.
	 * @param xx Can be a vector.
	 * @return Interpolated y.
	 */
	protected double[] val(double [] xx){
        int lx=xx.length;
		// The clone keeps the caller's array from being shifted in place below.
		double[] xs=xx.clone();
        int[] index=histcindex(xs);
        for (int i=0;i<lx;i++){
            if (xs[i] == Double.POSITIVE_INFINITY) index[i] = intervals - 1;
            if (index[i] == -1) {
                xs[i] = Double.NaN;
                index[i] = 0;
            }
        }
        // Horner evaluation in the local variable. Points before breaks[0] or past the last break
        // extrapolate the end pieces.
        for (int i=0;i<lx;i++)  xs[i] = xs[i] - breaks[index[i]];
        double[] v = new double[lx];
        for (int i=0;i<lx;i++)      v[i] = c1[index[i]];
        switch (order) {
            case 2:
            {
                for (int j=0;j<lx;j++)  v[j] = v[j] * xs[j] + c2[index[j]];
                break;
            }
            case 3:
            {
                for (int j=0;j<lx;j++)  v[j] = (v[j] * xs[j] + c2[index[j]]) * xs[j] + c3[index[j]];
                break;
            }
            case 4:
            {
                for (int j=0;j<lx;j++)  v[j] = ((v[j] * xs[j] + c2[index[j]]) * xs[j] + c3[index[j]]) * xs[j] + c4[index[j]];
                break;
            }
        }
        return v;
    }
    /**
     * Points left of breaks[1] go to interval 0, and points at or right of breaks[intervals-1] to
     * the last one. The scan only sees points in between, costing time linear in the break count.
     */
    private int[] histcindex(double[] xx) {
        int[] index = new int[xx.length];
        for (int i=0;i<index.length;i++){
            // A NaN fails every comparison and keeps index 0. Its NaN then carries through xs to
            // the result.
            if (xx[i] < breaks[1]) index[i] = 0;
            else if (xx[i] >= breaks[intervals-1]) index[i] = intervals - 1;
            else {
                for (int j=2;j<intervals;j++) {
                    if (xx[i] < breaks[j]) {
                        index[i] = j-1;
                        break;
                    }
                }
            }
        }
        return index;
    }
    /** Evaluates interpolation function.
	 * @param xx Point to evaluate at.
	 * @return Interpolated y.
	 */
	protected double val(double xx){
        double xs=xx;
        int index=histcindex(xs);
        if (xs== Double.POSITIVE_INFINITY) index=intervals-1;
        if (index==-1){
            xs=Double.NaN;
            index=0;
        }
        xs = xs - breaks[index];
        double v = c1[index];

        switch (order) {
            case 2:
            {
                v = v * xs + c2[index];
                break;
            }
            case 3:
            {
                v = (v * xs + c2[index]) * xs + c3[index];
                break;
            }
            case 4:
            {
                v = ((v * xs + c2[index]) * xs + c3[index]) * xs + c4[index];
                break;
            }
        }
        return v;
    }
    private int histcindex(double xx) {
        if (xx < breaks[1]) return 0;
        // For ascending breaks, every non-NaN value returns before the end, so -1 means NaN input,
        // which val turns into a NaN result.
        if (xx >= breaks[intervals-1]) return intervals - 1;
        for (int j=2;j<intervals;j++) {
            if (xx < breaks[j]) return j-1;
        }
        return -1;
    }
}//class PP
