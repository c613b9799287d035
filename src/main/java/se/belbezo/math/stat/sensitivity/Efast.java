/*
 * Builds an extended-FAST design and estimates first-order and total sensitivity indices per
 * parameter group from model outputs run on that design. getSample produces, for each group and
 * each of nr random-phase repeats, a block of n points. In each block the group's members
 * oscillate at a high frequency and all other parameters at low ones. getS1 and getSt read y in
 * the same block order and compare Fourier power at the relevant frequencies with the block
 * variance. The constructor first turns n into a valid base size, and that adjusted n, mi, nr and
 * grps are the state all three methods depend on.
 */
package se.belbezo.math.stat.sensitivity;

import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.SampUtil;
import se.belbezo.math.stat.samp.dist.Unif;

public class Efast
{

    /**
     * This is the base sample size after adjustment by getBaseSampleSize, so n = 2·mi·omi + 1 with
     * omi = (n−1)/(2·mi).
     */
    private int n;
    private int ngrps;
    private int nr;
    private int mi;
    /**
     * Holds the group index of each parameter; its length is the parameter count p, and every
     * entry must lie in 0..ngrps−1.
     */
    private int[] grps;
    private Long seed;

    public Efast(int n, int ngrps)
    {
        this(n, ngrps, 4, 1);
    }

    public Efast(int n, int ngrps, int mi)
    {
        this(n, ngrps, mi, 1);
    }

    public Efast(int n, int ngrps, int mi, int nr)
    {
        this(n, ngrps, mi, nr, null);
    }

    public Efast(int n, int ngrps, int mi, int nr, Long seed)
    {
        // Without a grouping, each parameter forms its own group, so ngrps must equal the
        // parameter count.
        this(n, ngrps, mi, nr, seed, getStandardGrps(ngrps));
    }

    private static int[] getStandardGrps(int ngrps)
    {
        int[] grps = new int[ngrps];
        for (int i = 0; i < ngrps; i++)
        {
            grps[i] = i;
        }
        return grps;
    }

    public Efast(int n, int ngrps, int mi, int nr, Long seed, int[] grps)
    {
        this.mi = mi;
        this.ngrps = ngrps;
        this.nr = nr;
        this.seed = seed;
        // n is replaced here, so later calls work on the adjusted size rather than the requested
        // one.
        this.n = getBaseSampleSize(n, mi);
        this.grps = grps.clone();
    }

    public static int getWi(int n, int mi)
    {
        // With mi = 4 and n = 650 the base size is 649, giving (649−1)/8 = 81.
        return (getBaseSampleSize(n, mi) - 1) / (2 * mi);
    }

    public static int getBaseSampleSize(int n, int mi)
    {
        // Rounds n down to the form smallest + k·2·mi, never below smallest = 16·mi + 1. With mi =
        // 4, smallest is 65: n = 650 gives 585, the remainder 1 is removed, and 584 + 65 = 649,
        // while any n ≤ 65 gives 65. Repeating on 649 returns 649, so the instance method is
        // stable.
        int smallest = 8 * mi * 2 + 1;
        int baseSampleSize = Math.max(n, smallest);
        baseSampleSize -= smallest;
        baseSampleSize -= baseSampleSize % (mi * 2);
        baseSampleSize += smallest;
        return baseSampleSize;
    }

    public int getBaseSampleSize()
    {
        return getBaseSampleSize(this.n, this.mi);
    }

    public int getSampleSize()
    {
        return getSampleSize(this.n, this.ngrps, this.mi, this.nr);
    }

    public static int getSampleSize(int n, int ngrps, int mi, int nr)
    {
        // There is one base block per group per repeat, e.g. 649·3·1 = 1947 in the demo.
        return getBaseSampleSize(n, mi) * ngrps * nr;
    }

    public double[][] getSample()
    {
        // seed is handed to SampUtil before any phases are drawn in this method.
        SampUtil.setSeed(seed);

        int p = grps.length;
        int[] nelgrp = new int[ngrps];
        for (int i = 0; i < p; i++)
        {
            // Counts the members of each group; a grps entry outside 0..ngrps−1 throws here.
            nelgrp[grps[i]]++;
        }
        // There is one row per parameter. The column block for group l and repeat r starts at
        // l·n·nr + r·n, the same offset getS1 and getSt read.
        double[][] x = new double[p][n * ngrps * nr];

        int omi = (n - 1) / (2 * mi);
        // The highest complementary frequency is omi/(2·mi), truncated and at least 1; omi 81 and
        // mi 4 give 10. This keeps mi harmonics of it (here 40) within the 1..omi/2 band that
        // getSt sums.
        int omcimax = (int) Math.max(1.0, omi / (2.0 * mi));
        for (int l = 0; l < ngrps; l++)
        {
            // Construction of the frequencies (dependent on grps)
            int[] om = new int[p];
            int ki = nelgrp[l];
            int kci = p - ki;
            // These are the frequencies for the p − ki parameters outside group l, consumed in
            // parameter order through ii.
            int[] omgrci = setFreq(p, kci, omcimax);
            int ii = 0;
            for (int i = 0; i < p; i++)
            {
                if (grps[i] == l)
                {
                    om[i] = omi;
                }
                else
                {
                    om[i] = omgrci[ii++];
                }
            }
            for (int r = 0; r < nr; r++)
            {
                // A fresh phase is drawn for each parameter in each repeat and scaled by 2π.
                double[] fi = SampUtil.rand(p);

                for (int i = 0; i < p; i++)
                {
                    fi[i] = 2 * Math.PI * fi[i];
                }

                int tmp = (l * n * nr + r * n);
                for (int index = 0; index < n; index++)
                {
                    // s steps by 2π/n from −π(n−1)/n to π(n−1)/n. asin(sin(·))/π + 0.5 then folds
                    // each curve into a triangle wave on [0,1].
                    double s = Math.PI * (2 * (1 + index) - n - 1) / n;
                    int tmp2 = tmp + index;
                    for (int k = 0; k < p; k++)
                    {
                        x[k][tmp2] = 0.5 + Math.asin(Math.sin(om[k] * s + fi[k])) / Math.PI;
                    }
                }
            }

        }

        return x;
    }

    /**
     * y must hold getSampleSize() outputs ordered as the columns of getSample. For each group, the
     * power at omi, 2·omi, …, mi·omi is summed over repeats and divided by the summed variance, so
     * repeats are pooled before the ratio rather than averaged after it.
     */
    public double[] getS1(double[] y)
    {
        double[] s1 = new double[ngrps];
        double[] uc = new double[n];

        double angle = 2.0 * Math.PI / n;
        int omi = (n - 1) / (2 * mi);
        int nq, no;
        // no is the middle index and nq the half-width; n is odd, so offsets −nq..nq cover all n
        // points.
        nq = no = (n - 1) / 2;
        for (int l = 0; l < ngrps; l++)
        {
            double d = 0.0;
            double di = 0.0;
            for (int r = 0; r < nr; r++)
            {
                for (int i = 0; i < n; i++)
                {
                    uc[i] = y[l * n * nr + r * n + i];
                }
                double ucmean = Descriptive.mean(uc);
                for (int i = 0; i < n; i++)
                {
                    // Centring removes the mean, so it adds nothing to the variance d.
                    uc[i] = uc[i] - ucmean;
                }

                double compl = 0.0;

                for (int j = omi; j <= omi * mi; j = j + omi)
                {
                    double ac = uc[no];
                    double bc = 0.0;
                    for (int i = 1; i <= nq; i++)
                    {
                        // Points symmetric about the middle are paired: their sums give the cosine
                        // coefficient and their differences the sine coefficient at frequency j.
                        ac = ac + (uc[no + i] + uc[no - i]) * Math.cos(angle * i * j);
                        bc = bc + (uc[no + i] - uc[no - i]) * Math.sin(angle * i * j);
                    }
                    ac = ac / n;
                    bc = bc / n;
                    compl = compl + (Math.pow(ac, 2) + Math.pow(bc, 2));
                }
                // Doubled because each frequency appears at both +j and −j.
                di += 2 * compl;

                for (int i = 0; i < n; i++)
                {
                    d = d + Math.pow(uc[i], 2) / n;
                }
            }
            s1[l] = di / d;
        }
        return s1;
    }

    /**
     * Uses the same data layout as getS1. Power at frequencies 1..omi/2 belongs to the parameters
     * outside the group, so the total index is one minus that share of the variance; omi 81 gives
     * frequencies 1..40.
     */
    public double[] getSt(double[] y)
    {
        double[] st = new double[ngrps];
        double[] uc = new double[n];

        double angle = 2.0 * Math.PI / n;

        int omi = (n - 1) / (2 * mi);
        int nq, no;
        nq = no = (n - 1) / 2;
        for (int l = 0; l < ngrps; l++)
        {
            double d = 0.0;
            double dci = 0.0;
            for (int r = 0; r < nr; r++)
            {
                for (int i = 0; i < n; i++)
                {
                    uc[i] = y[l * n * nr + r * n + i];
                }
                double ucmean = Descriptive.mean(uc);
                for (int i = 0; i < n; i++)
                {
                    uc[i] = uc[i] - ucmean;
                }

                double compl = 0.0;
                for (int j = 1; j <= omi / 2; j++)
                {
                    double ac = uc[no];
                    double bc = 0.0;
                    for (int i = 1; i <= nq; i++)
                    {
                        ac = ac + (uc[no + i] + uc[no - i]) * Math.cos(angle * i * j);
                        bc = bc + (uc[no + i] - uc[no - i]) * Math.sin(angle * i * j);
                    }
                    ac = ac / n;
                    bc = bc / n;
                    compl = compl + (Math.pow(ac, 2) + Math.pow(bc, 2));
                }
                dci += 2 * compl;

                for (int i = 0; i < n; i++)
                {
                    d = d + Math.pow(uc[i], 2) / n;
                }
            }

            st[l] = 1 - dci / d;
        }

        return st;
    }

    /**
     * Spreads min(omcimax, kci) frequencies upward from 1 in steps of (omcimax−1)/(infd−1),
     * truncated, and repeats them cyclically when there are more parameters than values. omcimax
     * 10 with kci 3 gives step 4 and {1, 5, 9}.
     */
    private int[] setFreq(int nvar, int kci, int omcimax)
    {
        int[] omgrci = new int[kci];
        int jj;
        int infd;
        if (omcimax < kci)
        {
            infd = omcimax;
        }
        else
        {
            infd = kci;
        }
        int istep;
        // With omcimax 1 every complementary parameter gets frequency 1, and no step is computed.
        if (omcimax == 1)
        {
            istep = 0;
        }
        else
        {
            istep = (int) ((omcimax - 1.0) / (infd - 1.0));
        }

        jj = 1;
        int[] otmp = new int[infd];
        for (int i = 0; i < infd; i++)
        {
            otmp[i] = jj;
            jj = jj + istep;
        }
        for (int j = 0; j < kci; j++)
        {
            omgrci[j] = otmp[j % infd];
        }
        return omgrci;
    }

    /**
     * Demo: three parameters, mapped from [0,1] to [−π, π] by Unif.inv, feed a fixed test
     * function, and each estimate is printed beside a parenthesised reference value. Later runs
     * repeat this with two groups to get joint indices.
     */
    public static void main(String args[])
    {
        int p = 3;
        int n = 650;
        int mi = 4;
        int nr = 1;
        Long seed = null;

        Efast efast = new Efast(n, p, mi, nr, seed);
        double[][] X = efast.getSample();
        double[] Y = new double[X[0].length];
        Unif unif = new Unif(-Math.PI, Math.PI);
        for (int i = 0; i < Y.length; i++)
        {
            Y[i] = Math.sin(unif.inv(X[0][i])) + 7 * Math.pow(Math.sin(unif.inv(X[1][i])), 2)
                    + 0.1 * Math.pow(unif.inv(X[2][i]), 4) * Math.sin(unif.inv(X[0][i]));
        }
        double[] s1 = efast.getS1(Y);
        double[] st = efast.getSt(Y);
        System.out.println("EFAST Simulation ");
        System.out.println(Y.length + " simulations, base sample " + getBaseSampleSize(n, mi) + " (" + n + ")");
        System.out.println("S_1  " + s1[0] + " (0.3139)");
        System.out.println("S_2  " + s1[1] + " (0.4424)");
        System.out.println("S_3  " + s1[2] + " (0.0000)");
        System.out.println("St_1 " + st[0] + " (0.5574)");
        System.out.println("St_2 " + st[1] + " (0.4442)");
        System.out.println("St_3 " + st[2] + " (0.2410)");

        // Groups
        int g = 2;
        // Parameters 1 and 3 share group 0, so index 0 is their joint effect.
        efast = new Efast(n, g, mi, nr, seed, new int[]{0, 1, 0});
        X = efast.getSample();
        Y = new double[X[0].length];
        unif = new Unif(-Math.PI, Math.PI);
        for (int i = 0; i < Y.length; i++)
        {
            Y[i] = Math.sin(unif.inv(X[0][i])) + 7 * Math.pow(Math.sin(unif.inv(X[1][i])), 2)
                    + 0.1 * Math.pow(unif.inv(X[2][i]), 4) * Math.sin(unif.inv(X[0][i]));
        }
        s1 = efast.getS1(Y);
        st = efast.getSt(Y);
        System.out.println("EFAST Simulation ");
        System.out.println(Y.length + " simulations, base sample " + getBaseSampleSize(n, mi) + " (" + n + ")");
        System.out.println("S_1,3  " + s1[0] + " (0.5575)");
        System.out.println("S_2  " + s1[1] + " (0.4424)");
        System.out.println("St_1,3 " + st[0] + " (0.5575)");
        System.out.println("St_2 " + st[1] + " (0.4442)");

        g = 2;
        efast = new Efast(n, g, mi, nr, seed, new int[]{0, 0, 1});
        X = efast.getSample();
        Y = new double[X[0].length];
        unif = new Unif(-Math.PI, Math.PI);
        for (int i = 0; i < Y.length; i++)
        {
            Y[i] = Math.sin(unif.inv(X[0][i])) + 7 * Math.pow(Math.sin(unif.inv(X[1][i])), 2)
                    + 0.1 * Math.pow(unif.inv(X[2][i]), 4) * Math.sin(unif.inv(X[0][i]));
        }
        s1 = efast.getS1(Y);
        st = efast.getSt(Y);
        System.out.println("EFAST Simulation ");
        System.out.println(Y.length + " simulations, base sample " + getBaseSampleSize(n, mi) + " (" + n + ")");
        System.out.println("S_1,2  " + s1[0] + " (0.7423)");
        System.out.println("S_3  " + s1[1] + " (0.0167)");
        System.out.println("St_1,2 " + st[0] + " (0.976559)");
        System.out.println("St_3 " + st[1] + " (0.235310)");

        g = 2;
        efast = new Efast(n, g, mi, nr, seed, new int[]{0, 1, 1});
        X = efast.getSample();
        Y = new double[X[0].length];
        unif = new Unif(-Math.PI, Math.PI);
        for (int i = 0; i < Y.length; i++)
        {
            Y[i] = Math.sin(unif.inv(X[0][i])) + 7 * Math.pow(Math.sin(unif.inv(X[1][i])), 2)
                    + 0.1 * Math.pow(unif.inv(X[2][i]), 4) * Math.sin(unif.inv(X[0][i]));
        }
        s1 = efast.getS1(Y);
        st = efast.getSt(Y);
        System.out.println("EFAST Simulation ");
        System.out.println(Y.length + " simulations, base sample " + getBaseSampleSize(n, mi) + " (" + n + ")");
        // grps {0,1,1} puts parameters 2 and 3 in group 1, so index 1 is printed first here.
        System.out.println("S_2,3  " + s1[1] + " (0.4569)");
        System.out.println("S_1  " + s1[0] + " (0.3077)");
        System.out.println("St_2,3 " + st[1] + " (0.692607)");
        System.out.println("St_1 " + st[0] + " (0.550989)");
    }
}
