package se.belbezo.math.stat.sensitivity;

import se.belbezo.math.common.ESamplingType;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.SampUtil;
import se.belbezo.math.stat.samp.dist.Unif;

/**
 * Sensitivity analysis using the Jansen method.
 */
public class Jansen {
    private int n;
    private int p;
    private ESamplingType s;
    private Long seed;

    /**
     * Create a new Jansen sensitivity analysis object with a Monte Carlo simulation plan for a system with
     * 
     * @param n
     *            realizations
     * @param p
     *            parameters
     */
    public Jansen(int n, int p) {
        this(n, p, ESamplingType.MC);
    }

    /**
     * Create a new Jansen sensitivity analysis object for a system with
     * 
     * @param n
     *            realizations
     * @param p
     *            parameters
     * @param s
     *            sampling type, either {@link ESamplingType#MC}, {@link ESamplingType#LPTAU} or {@link ESamplingType#LHS}
     */
    public Jansen(int n, int p, ESamplingType s) {
        this(n, p, s, null);
    }

    /**
     * Create a new Jansen sensitivity analysis object for a system with
     * 
     * @param n
     *            realizations
     * @param p
     *            parameters
     * @param s
     *            sampling type, either {@link ESamplingType#MC}, {@link ESamplingType#LPTAU} or {@link ESamplingType#LHS}
     * @param seed
     *            for reproducibility
     */
    public Jansen(int n, int p, ESamplingType s, Long seed) {
        this.n = n;
        this.p = p;
        this.s = s;
        this.seed = seed;
        // s must not be null. Only LPTAU sampling limits the parameter count, to at most 1111.
        if (s.equals(ESamplingType.LPTAU)) {
            if (p > 1111) // dimensions above 1111 are not supported
            {
                throw new IllegalArgumentException("sobol:toolargedimension"); //$NON-NLS-1$
            }
        }
    }

    /**
     * @return the baseSampleSize (n) used to generate the realizations
     */
    public int getBaseSampleSize() {
        return this.n;
    }

    /**
     * @return the number of samples that will be generated
     */
    public int getSampleSize() {
        return getSampleSize(n, p);
    }

    /**
     * @param n
     *            realizations
     * @param p
     *            parameters
     * @return the number of samples for a Jansen analysis
     */
    public static int getSampleSize(int n, int p) {
        // There is one block of p columns for each step i = 0..n. For n = 1000 and p = 3 this
        // gives 3003 columns.
        return (n + 1) * p;
    }

    /**
     * Generate a sample to be used to create the realizations of the function you want to study. The sample will look
     * like this: <br/>
     * x=[A(i,j)]<br>
     * i: 0 to p-1, j: 0 to (n+1)p-1.<br/>
     * The format is: [A_a(0,0),A_b(0,0),A_c(0,0);A_a(1,0),A_b(1,0),A_c(1,0);A_a(2,0),A_b(2,0),A_c(2,0)]
     * <p>
     * The second level will look like this: [A_a(0,0),A_b(0,0),A_c(0,0);A_a(0,1),A_b(0,1),A_c(0,1);A_a(0,2),A_b(
     * 0,2),A_c(0,2)]
     * </p>
     * 
     * @return a matrix with the generated sampling
     */
    public double[][] getSample() {
        SampUtil.setSeed(seed);
        double[][] x = null;
        double[][] r;
        switch (s) {
        case MC:
            for (int i = 0; i < p; i++) {
                x = SampUtil.rand(n + 2, p);
            }
            break;
        case LHS:
            for (int i = 0; i < p; i++) {
                x = SampUtil.lhsrand(n + 2, p);
            }
            break;
        case LPTAU:
            x = SampUtil.lptaurand(n + 2, p, new Long(0), 0, true);
            break;
        default:
            break;
        }
        r = new double[p][getSampleSize()];

        // indexvector[l] is the position in x[l] currently used for parameter l. Parameter 0
        // starts at -1 so that the first column reads position 0 for every parameter. After that,
        // each column advances one parameter by one position, so neighbouring columns differ in
        // exactly one parameter. For p = 3 the columns read (0,0,0), (0,1,0), (0,1,1), (1,1,1),
        // (1,2,1), and so on. Parameter 0 ends at n and the others at n+1, which is why n+2 values
        // are drawn.
        int[] indexvector = new int[p];
        indexvector[0] = -1;
        for (int i = 0; i <= n; i++) {
            for (int j = 0; j < p; j++) {
                indexvector[j]++;
                for (int l = 0; l < p; l++) {
                    r[l][i * p + j] = x[l][indexvector[l]];
                }
            }
        }
        return r;
    }

    /**
     * Calculate sobol sensitivity indices
     * 
     * @param y
     *            expected output from sobolrealisations
     * @return sobol sensitivity indices
     */
    public double[] getS1(double[] y) {
        double[] s1 = new double[p];
        double d, di;
        d = Descriptive.var(y);
        // Columns p(j-1)+i and pj+i-1 share only the value of parameter i. Their squared output
        // difference therefore measures variance not explained by i. With p = 3, i = 1 and j = 1
        // this pairs columns 1 and 3, (0,1,0) and (1,1,1). y must hold getSampleSize() values in
        // sample column order. A constant y makes d zero and the index NaN.
        for (int i = 0; i < p; i++) {
            di = 0;
            for (int j = 1; j <= n; j++) {
                di += Math.pow((y[p * (j - 1) + i] - y[p * j + i - 1]), 2);
            }
            di = ((d) - (1d / (2d * n)) * (di));
            s1[i] = (double) ((double) di / (double) d);
        }
        return s1;
    }

    /**
     * Calculate sobol total sensitivity indices
     * 
     * @param y
     *            expected output from sobolrealisations
     * @return total sobol sensitivity indices
     */
    public double[] getSt(double[] y) {
        double[] st = new double[p];
        double dci, d;
        d = Descriptive.var(y);
        for (int i = 0; i < p; i++) {
            // Here each pair is two neighbouring columns, which differ only in parameter i. For i
            // = 0 the step that moves parameter 0 starts the next block, so the pair is columns
            // pj-1 and pj. For p = 3 that is (0,1,1) and (1,1,1).
            if (i == 0) {
                dci = 0;
                for (int j = 1; j <= n; j++) {
                    dci += Math.pow((y[p * (j) - 1] - y[p * j + 1 - 1]), 2);
                }
                dci = (1d / (2d * n)) * (dci);
                st[i] = (double) ((double) dci / d);
            } else {
                dci = 0;
                for (int j = 1; j <= n; j++) {
                    dci += Math.pow((y[p * (j - 1) + i - 1] - y[p * (j - 1) + i]), 2);
                }
                dci = (1d / (2d * n)) * (dci);
                st[i] = (double) ((double) dci / d);
            }
        }
        return st;
    }

    /**
     * Command line test of this class
     * 
     * @param args
     */
    public static void main(String[] args) {
        // TEST OF Jansen
        int p = 3;
        int n = 1000;
        // This is the Ishigami test function with inputs mapped to [-pi, pi]. The numbers in
        // parentheses are reference values printed for comparison.
        Jansen jansen = new Jansen(n, p, ESamplingType.LPTAU);
        double[][] X = jansen.getSample();
        double[] Y = new double[X[0].length];
        Unif unif = new Unif(-Math.PI, Math.PI);
        for (int i = 0; i < Y.length; i++) {
            Y[i] = Math.sin(unif.inv(X[0][i])) + 7.0 * Math.pow(Math.sin(unif.inv(X[1][i])), 2)
                    + 0.1 * Math.pow(unif.inv(X[2][i]), 4.0) * Math.sin(unif.inv(X[0][i]));
        }
        double[] s1 = jansen.getS1(Y);
        double[] st = jansen.getSt(Y);
        System.out.println("Jansen Simulation ");
        System.out.println(Y.length + " simulations");
        System.out.println(jansen.getBaseSampleSize() + " samples");
        System.out.println("S_1  " + s1[0] + " (0.3139)");
        System.out.println("S_2  " + s1[1] + " (0.4424)");
        System.out.println("S_3  " + s1[2] + " (0.0000)");
        System.out.println("St_1 " + st[0] + " (0.5574)");
        System.out.println("St_2 " + st[1] + " (0.4442)");
        System.out.println("St_3 " + st[2] + " (0.2410)");
    }
}
