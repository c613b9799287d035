package se.belbezo.math.jampack;

/** A complex number re + i*im.
 */
public class Z {
    public double re;
    public double im;

    public Z(double re, double im) {
        this.re = re;
        this.im = im;
    }
}
