/*
 * Builds an interpolating piecewise polynomial through the points (x, y) and evaluates it through
 * PP. The polynomial is linear for two points and a single quadratic for three. For four or more
 * points it is a cubic whose knot slopes come from a linear system solved with Jama. Those slopes
 * are then passed to PP.pwch.
 */
package se.belbezo.math.interp;

import Jama.Matrix;

/** Interpolation using Spline, see Cubic for more advanced methods.
 */
public class Spline {
    PP pp;
    public Spline(double[] x, double[] y){
        generatePP(x,y);
    }
    
    private void generatePP(double[] x, double[] y){
        int n=x.length;
        double[] s;
        double[] dx = new double[n - 1];
        double[] divdif = new double[n - 1];
        for (int i = 0; i < dx.length; i++) {
            dx[i] = x[i + 1] - x[i];
            divdif[i] = (y[i + 1] - y[i]) / dx[i];
        }
        // Two points give one linear piece; for x {1,2} and y {0.2,4} the slope is 3.8, so val(2)
        // is 3.8 * 1 + 0.2 = 4.0.
        if (n==2){
                pp= new PP(x,new double[]{divdif[0]},new double[]{y[0]});
    }
        else if (n== 3) {
                // Three points give one quadratic over [x0, x2] in powers of x - x0. Its leading
                // coefficient is the change in divided difference over x2 - x0, and the linear
                // term is chosen so that the quadratic passes through the middle point.
                pp =  new PP(new double[]{x[0],x[2]},new double[]{(divdif[1]-divdif[0])/(x[2]-x[0])},new double[]{divdif[0]-(divdif[1]-divdif[0])/(x[2]-x[0])*dx[0]},new double[]{y[0]});
            }
        else {
            double[] b = new double[n];
            // Each interior row makes the second derivative continuous at knot i: dx[i]*s[i-1] +
            // 2(dx[i-1]+dx[i])*s[i] + dx[i-1]*s[i+1] equals b[i].
            for (int i = 1;i< n-1; i++) b[i] =3 * (dx[i] * divdif[i-1] + dx[i-1] * divdif[i]);
            double x31 = x[2] - x[0];
            double xn = x[n-1] - x[n - 3];
            // The first and last rows fix the end slopes from the first three and the last three
            // points.
            b[0] = ((dx[0] + 2 * x31) * dx[1] * divdif[0] + dx[0] * dx[0] * divdif[1]) / x31;
            b[n-1] = (dx[n-2] * dx[n-2] * divdif[n - 3] + (2 * xn + dx[n-2]) * dx[n-3] * divdif[n-2])/xn;
            
            double[][] c = new double[n][n];
            c[0][1] = x31;
            c[0][0] = dx[1];
            c[n-1][n-1] = dx[n - 3];
            c[n-1][n-2] = xn;
            for (int i=0;i<n-2;i++){
                c[i+1][i+2]=dx[i];
                c[i+1][i+1]=2*(dx[i]+dx[i+1]);
                c[i+1][i]=dx[i+1];
            }
            // The slope system is square, with n rows for n points.
            s = (new Matrix(c)).solve(new Matrix(b,n)).getColumnPackedCopy();
            pp = PP.pwch(x, y, s, dx, divdif);
        }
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
	public double[] val(double[] xx) {
		return pp.val(xx);
	}
    public static void main(String[] args) {
        Spline spline=new Spline(new double[]{1,2},new double[]{0.2,4});
            double res = spline.val(2);
            System.out.println(" " + res);
        spline=new Spline(new double[]{1,2,5},new double[]{0.2,4,2});
            res = spline.val(2.1);
            System.out.println(" " + res);
        spline=new Spline(new double[]{0.32500000000000007,1.226,1.9609999999999999,2.718},new double[]{1.0986123,2.1972246,2.944439,3.6635616});
            res = spline.val(1.5481834030192139);
            System.out.println(" " + res+" (2.535855330625314)");   
    }
}//class Spline
