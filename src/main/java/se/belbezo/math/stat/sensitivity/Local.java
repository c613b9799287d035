package se.belbezo.math.stat.sensitivity;

import java.util.Arrays;

/**
 * Local sensitivity analysis generator
 */
public class Local {
    public enum LocalMode {
        STANDARD("Standard"), CENTERED("Centered");

        private String name;

        private LocalMode(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    };

    private LocalMode mode;
    private double percentage;
    private double[] nominal;

    /**
     * Create a local sensitivity analysis generator
     * 
     * @param nominal
     *            the nominal parameter values
     * @param percentage
     *            from above and below nominal value (same value for all parameters)
     * @param mode
     *            the mode, either centered or standard
     */
    public Local(double[] nominal, double percentage, LocalMode mode) {
        // The array is cloned so that later changes to the caller's array do not change the
        // sample.
        this.nominal = nominal.clone();
        this.percentage = percentage;
        this.mode = mode;
    }

    /**
     * @return the number of samples that will be generated
     */
    public int getSampleSize() {
        return getSampleSize(nominal);
    }

    /**
     * @param nominal
     *            the nominal parameter values
     * @return the number of samples that will be generated with these nominal values
     */
    public static int getSampleSize(double[] nominal) {
        return getSampleSize(nominal.length);
    }

    /**
     * @param p
     *            parameters
     * @return the number of samples that will be generated with the specified number of parameters
     */
    public static int getSampleSize(int p) {
        // Column 0 holds the nominal point, followed by one up/down pair per parameter, so p = 3
        // gives 7 columns.
        return (p * 2) + 1;
    }

    /**
     * Generate a sample to be used to create the realizations of the function you want to study. The sample will look
     * like this: <br/>
     * x=[A(i,j)]<br>
     * i: 0 to p-1, j: 0 to 2p.<br/>
     * The format is: [A_a(0,0),A_b(0,0),A_c(0,0);A_a(1,0),A_b(1,0),A_c(1,0);A_a(2,0),A_b(2,0),A_c(2,0)]
     * <p>
     * The height and the rows represent the parameters.
     * </p>
     * 
     * @return a matrix with the generated sampling
     */
    public double[][] getSample() {
        int p = getP();
        double[][] r = new double[p][getSampleSize()];

        // Assign all columns (realisations) to nominal values
        for (int i = 0; i < p; i++) {
            // Every column starts at nominal, so each perturbed column differs from nominal in one
            // parameter only.
            Arrays.fill(r[i], nominal[i]);
        }

        if (mode.equals(LocalMode.CENTERED)) {
            createCenteredSample(p, r);
        } else {
            createStandardSample(p, r);
        }

        return r;
    }

    private void createStandardSample(int p, final double[][] r) {
        // Parameter cc uses column 2cc+1 (raised) and column 2cc+2 (lowered). The raised value is
        // read from column i+1 before that column is overwritten, so both values come from
        // nominal. Nominal 10 with percentage 5 gives 10.5 and 9.5.
        for (int i = 1; i < 2 * p + 1; i += 2) {
            int cc = ((i + 1) / 2) - 1;
            r[cc][i] = (r[cc][i + 1] * (100 + percentage)) / 100;
            r[cc][i + 1] = (r[cc][i + 1] * (100 - percentage)) / 100;
        }
    }

    private void createCenteredSample(int p, double[][] r) {
        for (int cc = 0; cc < p; cc++) {
            int i = (cc * 2) + 1;
            double centralValue = r[cc][i];
            r[cc][i] = (centralValue * (100 + percentage)) / 100;
            r[cc][i + 1] = (centralValue * (100 - percentage)) / 100;
        }
    }

    /**
     * @param y
     *            expected output from the generated data
     * @return sensitivity indices
     */
    public double[] getS1(double[] y) {
        return getS1(y, percentage);
    }

    /**
     * @param y
     *            expected output from the generated data
     * @param percentage
     *            from above and below nominal value (same value for all parameters)
     * @return sensitivity indices
     */
    public static double[] getS1(double[] y, double percentage) {
        // y must follow the sample column order and have odd length 2p+1. The index is the output
        // change over the whole up/down span, relative to the nominal output y[0]. For example,
        // y[0] = 20, percentage 5 and outputs 21 and 19 give 2 / 2 = 1. A zero y[0] or a zero
        // percentage gives an infinite or NaN index.
        double[] s1 = new double[(y.length - 1) / 2];
        for (int i = 1; i < y.length; i += 2) {
            s1[(i - 1) / 2] = (y[i] - y[i + 1]) / ((y[0] * percentage * 2 / 100));
        }
        return s1;
    }

    /**
     * @return the percentage for each increment
     */
    public double getPercentage() {
        return percentage;
    }

    /**
     * @param i
     *            index of parameter
     * @return the nominal value for parameter i
     */
    public double getNominal(int i) {
        return nominal[i];
    }

    /**
     * @return the nominal values for the generator
     */
    public double[] getNominal() {
        return nominal.clone();
    }

    /**
     * @return the number of parameters
     */
    public int getP() {
        return nominal.length;
    }

    /**
     * @return the mode of the sensitivity analysis
     */
    public LocalMode getMode() {
        return mode;
    }

    /**
     * @param mode
     *            analysis
     */
    public void setMode(LocalMode mode) {
        this.mode = mode;
    }
}
