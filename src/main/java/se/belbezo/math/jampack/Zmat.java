package se.belbezo.math.jampack;

/** A complex matrix held as its real and imaginary parts. Elements are counted from 1 in get(i,j).
 */
public class Zmat {
    final double[][] re;
    final double[][] im;

    /** Creates the matrix re + i*im from copies of the two parts. */
    public Zmat(double[][] re, double[][] im) {
        this.re = new double[re.length][];
        this.im = new double[im.length][];
        for (int i = 0; i < re.length; i++) {
            this.re[i] = re[i].clone();
            this.im[i] = im[i].clone();
        }
    }

    /** @return the element in row i and column j, both counted from 1. */
    public Z get(int i, int j) {
        return new Z(re[i - 1][j - 1], im[i - 1][j - 1]);
    }

    /** @return the real part (the matrix's own array, counted from 0). */
    public double[][] getRe() {
        return re;
    }

    /** @return the imaginary part (the matrix's own array, counted from 0). */
    public double[][] getIm() {
        return im;
    }
}
