package se.belbezo.math.stat.sensitivity;

import java.util.Arrays;

import se.belbezo.math.stat.RankSort;
import se.belbezo.math.stat.StatUtil;
import se.belbezo.math.stat.samp.SampUtil;
import se.belbezo.math.stat.samp.dist.Unif;

/**
 * Sensitivity analysis using the rbd method.
 */
public class Rbd {
    private final int n;
    private final int p;
    private final int mi;
    private Long seed;

    /**
     * Create a new RBD sensitivity analysis object for a system with
     * 
     * @param n
     *            realizations
     * @param p
     *            parameters
     */
    public Rbd(int n, int p) {
        this(n, p, 6);
    }

    /**
     * Create a new RBD sensitivity analysis object for a system with
     * 
     * @param n
     *            realizations
     * @param p
     *            parameters
     * @param mi
     *            This is the base of the spectrum
     */
    public Rbd(int n, int p, int mi) {
        this(n, p, mi, null);
    }

    /**
     * Create a new RBD sensitivity analysis object for a system with
     * 
     * @param n
     *            realizations
     * @param p
     *            parameters
     * @param mi
     *            This is the base of the spectrum
     * @param seed
     *            for reproducibility
     */
    public Rbd(int n, int p, int mi, Long seed) {
        this.p = p;
        this.mi = mi;
        this.n = n;
        // Without a seed the current time is used. Either way the stored seed lets getS1 replay
        // the draws made by getSample.
        if (seed == null) {
            this.seed = System.currentTimeMillis();
        } else {
            this.seed = seed;
        }
    }

    /**
     * @return the number of realization to generate
     */
    public int getN() {
        return n;
    }

    /**
     * @return the number of harmonics summed for the first order variance
     */
    public int getMi() {
        return mi;
    }

    /**
     * @return how many parameters
     */
    public int getP() {
        return p;
    }

    /**
     * Get the number of samples
     * 
     * @return the number of samples that will be generated
     */
    public int getSampleSize() {
        return getSampleSize(n);
    }

    /**
     * @param n
     *            realizations
     * @return the number of samples
     */
    public static int getSampleSize(int n) {
        // There is one column per realization, independent of p.
        return n;
    }

    /**
     * Generate a sample to be used to create the realizations of the function you want to study. The sample will look
     * like this: <br/>
     * x=[A(i,j)]<br>
     * i: 0 to p-1, j: 0 to n-1.<br/>
     * The format is: [A_a(0,0),A_b(0,0),A_c(0,0);A_a(1,0),A_b(1,0),A_c(1,0);A_a(2,0),A_b(2,0),A_c(2,0)]
     * <p>
     * The second level will look like this: [A_a(0,0),A_b(0,0),A_c(0,0);A_a(0,1),A_b(0,1),A_c(0,1);A_a(0,2),A_b(
     * 0,2),A_c(0,2)]
     * </p>
     * 
     * @return a matrix with the generated sampling
     */
    public double[][] getSample() {
        // getS1 resets to the same seed and repeats these draws in the same order. Changing the
        // draws here without matching them there breaks the link between y and the parameters.
        SampUtil.setSeed(seed);

        double[][] x = new double[p][n];
        for (int i = 0; i < p; i++) {
            // Sorted uniform random values in (0,1)
            double[] s0 = SampUtil.rand(n);
            Arrays.sort(s0);
            double[] rp = SampUtil.randperm(n);
            for (int j = 0; j < n; j++) {
                // This maps the sorted value s onto a triangle wave in [0,1]: s = 0.25 gives 0, s
                // = 0.5 gives 0.5, s = 0.75 gives 1, and s near 0 or 1 gives 0.5. Columns take
                // points on the curve in the order set by rp.
                x[i][j] = 0.5 + (Math.asin(Math.sin((s0[(int) rp[j] - 1] * Math.PI * 2) - Math.PI)) / Math.PI);
            }
        }
        return x;
    }

    /**
     * Calculate rbd sensitivity indices
     * 
     * @param y
     *            expected output from the generated samples
     * @return rbd first order sensitivity indices
     */
    public double[] getS1(double[] y) {
        double vi;
        double v; // Total variance
        double[] s1 = new double[p];

        // Set up barrel of random numbers (needed to get the same permutation of y as with getSample)
        SampUtil.setSeed(seed);

        for (int i = 0; i < p; i++) {
            // The values are discarded, but the call advances the stream so that randperm returns
            // the same permutation as in getSample.
            SampUtil.rand(n);
            double[] randperm = SampUtil.randperm(n);
            double[] rp = new double[n];
            for (int j = 0; j < n; j++) {
                rp[j] = randperm[j];
            }
            // y is reordered with the indices RankSort returns for this permutation. An output
            // that follows parameter i therefore shows up at low frequencies.
            int[] indx = RankSort.sort(rp);
            double[] yr = new double[n];
            for (int j = 0; j < n; j++) {
                yr[j] = y[indx[j]];
            }
            double[] spectrum;
            spectrum = StatUtil.absfft(yr);
            // Magnitudes are squared and divided by n. Index 0, the mean, enters neither sum.
            for (int j = 1; j < n; j++) {
                spectrum[j] = Math.pow(spectrum[j], 2) / n;
            }
            vi = 0;
            // This sums harmonics 1 to mi, doubled for the mirrored upper half of the spectrum, so
            // mi must be below n. A constant y gives v = 0 and a NaN index.
            for (int j = 1; j < mi + 1; j++) {
                vi += 2 * spectrum[j];
            }
            v = 0;
            for (int j = 1; j < n; j++) {
                v += spectrum[j];
            }
            s1[i] = ((vi) / (v));
        }
        return s1;
    }

    /**
     * Command line test of this class
     * 
     * @param args
     */
    public static void main(String[] args) {
        // TEST OF RBD
        int p = 3;
        int n = 1000;
        int mi = 6;
        Rbd rbd = new Rbd(n, p, mi);
        // Calculate the samples
        double[][] X = rbd.getSample();
        // Simulate the system
        double[] Y = new double[X[0].length];
        Unif unif = new Unif(-Math.PI, Math.PI);
        for (int i = 0; i < Y.length; i++) {
            Y[i] = Math.sin(unif.inv(X[0][i])) + 7.0 * Math.pow(Math.sin(unif.inv(X[1][i])), 2)
                    + 0.1 * Math.pow(unif.inv(X[2][i]), 4.0) * Math.sin(unif.inv(X[0][i]));
        }
        // Perform the sensitivity analysis
        double[] s1 = rbd.getS1(Y);
        System.out.println("RBD Simulation ");
        System.out.println(Y.length + " simulations");
        System.out.println(n + " samples");
        System.out.println("S_1  " + s1[0] + " (0.3139)");
        System.out.println("S_2  " + s1[1] + " (0.4424)");
        System.out.println("S_3  " + s1[2] + " (0.0000)");
    }
}
