/*
 * Turns a sample into a histogram bin count using one of five named rules, matched
 * case-insensitively; any other rule name gives 10. Four rules are closed-form in the sample size,
 * range, IQR or standard deviation taken from Descriptive. The "Optimal" rule instead scans
 * candidate bin counts through optimal and binData, scoring each by a penalised log-likelihood of
 * the binned data.
 */
package se.belbezo.math.stat.samp.hist;

import java.util.Arrays;

import se.belbezo.math.stat.Descriptive;

public class BinSize
{

    public final static String RULE_FREEDMAN_DIACONIS = "Freedman-Diaconis";
    public final static String RULE_SCOTT = "Scott";
    public final static String RULE_STURGES = "Sturges";
    public final static String RULE_OPTIMAL = "Optimal";
    public final static String RULE_VENABLES_RIPLEY = "Venables-Ripley";

    /**
     * rule must not be null, since equalsIgnoreCase is called on it. Freedman-Diaconis divides the
     * range by a width of 2·IQR/n^(1/3): range 10, IQR 2 and n 8 give width 2 and 5 bins.
     */
    public static int getSize(double[] x, String rule)
    {
        if (rule.equalsIgnoreCase(RULE_FREEDMAN_DIACONIS))
        {

            return (int) Math.ceil(Descriptive.range(x) / (2 * Descriptive.iqr(x) / Math.pow(x.length, 1. / 3.)));

        }
        else if (rule.equalsIgnoreCase(RULE_SCOTT))
        {
            return (int) Math.ceil(Descriptive.range(x) / (3.49 * Descriptive.std(x) / Math.pow(x.length, 1. / 3.)));

        }
        else if (rule.equalsIgnoreCase(RULE_STURGES))
        {
            // n = 100 gives log2 ≈ 6.64, which rounds up to 7, so 8 bins.
            return 1 + (int) Math.ceil(Math.log(x.length) / Math.log(2));

        }
        else if (rule.equalsIgnoreCase(RULE_OPTIMAL))
        {
            return optimal(x);
        }
        else if (rule.equalsIgnoreCase(RULE_VENABLES_RIPLEY))
        {
            // n = 100 gives 3.3·2 + 1 = 7.6, rounded to 8.
            return (int) Math.round(3.3 * Math.log10(x.length) + 1);
        }
        else
        {
            // default
            return 10;
        }
    }

    // Chooses the number of bins that maximises a penalised log-likelihood
    private static int optimal(double[] xInput)
    {
        // The copy keeps the normalisation below from rewriting the caller's array.
        double[] x = xInput.clone();
        int n = x.length;
        // Fewer than two points give one bin; with n = 1, log(n) would also be zero in the next
        // divisor.
        if (n < 2)
        {
            return 1;
        }

        // Candidates are 1..floor(n/ln n) bins, e.g. n = 10 gives 4.
        int[] d = new int[(int) Math.floor(n / Math.log(n))];
        double[] pen = new double[d.length];
        for (int i = 0; i < d.length; i++)
        {
            d[i] = i + 1;
            // The penalty for k bins is (k−1) + (ln k)^2.5, so more bins must raise the likelihood
            // by more to win.
            pen[i] = i + Math.pow(Math.log(d[i]), 2.5);
        }
        double mini = Descriptive.min(x);
        double maxi = Descriptive.max(x);
        // check if normalisation is needed
        if ((mini < 0) || (maxi > 1))
        {
            // normalise
            for (int i = 0; i < x.length; i++)
            {
                x[i] = (x[i] - mini) / (maxi - mini);
            }
        }

        int[] lv = new int[d.length];
        Arrays.fill(lv, 0);
        for (int i = 0; i < d.length; i++)
        {
            int[] nd = binData(x, i + 1);
            for (int j = 0; j <= i; j++)
            {
                // Empty bins are skipped, as count·ln(count) tends to zero.
                if (nd[j] != 0)
                {
                    lv[i] = (int) (lv[i] + nd[j] * Math.log(((double) nd[j]) * (i + 1) / n));
                }
            }
        }
        int maxind = 0;
        double maxval = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < lv.length; i++)
        {
            double val = -pen[i] + lv[i];
            // The strict comparison keeps the smaller bin count on a tie.
            if (val > maxval)
            {
                maxind = i;
                maxval = val;
            }
        }
        return d[maxind];

    }

    private static int[] binData(double[] x, int d)
    {
        // One spare slot catches x == 1.0, whose floor(d·x) equals d. It is folded into the last
        // bin before the copy drops the spare; with d = 4, 0.3 lands in bin 1 and 1.0 in bin 3.
        int[] b0 = new int[d + 1];
        for (int i = 0; i < x.length; i++)
        {
            b0[(int) Math.floor(d * x[i])]++;
        }
        b0[d - 1] = b0[d - 1] + b0[d];

        return Arrays.copyOf(b0, d);
    }
}
