package jfftw.complex;

import org.jtransforms.fft.DoubleFFT_1D;

/**
 * Stand-in for the class jfftw.complex.Plan of jfftw, the Java wrapper of the native FFTW library, which no
 * registry serves. It holds only what se.belbezo.math.stat.StatUtil.absfft uses: a plan for a one-dimensional
 * complex transform of length n and its transform of an interleaved array (re0, im0, re1, im1, ...). As FFTW's
 * default plan it is the forward transform, X[k] = sum_j x[j] exp(-2 pi i j k / n), not normalised. The work is
 * handed on to JTransforms (com.github.wendykierp:JTransforms).
 */
public class Plan {
    private final DoubleFFT_1D fft;

    /**
     * @param n length of the transform (number of complex values)
     */
    public Plan(int n) {
        fft = new DoubleFFT_1D(n);
    }

    /**
     * @param in interleaved complex input of 2n values; not changed
     * @return the forward transform of in, interleaved
     */
    public double[] transform(double[] in) {
        double[] out = in.clone();
        fft.complexForward(out);
        return out;
    }
}
