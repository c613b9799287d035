/*
 * Classic FAST for p parameters. It builds one deterministic sample in which each parameter
 * oscillates at its own integer frequency from setFreq. First-order indices then come from the
 * Fourier power at those frequencies and their first mi harmonics. The constructor adjusts n
 * through getSampleSize, and getSample and getS1 both rely on that stored n and rebuild the same
 * frequencies from p.
 */
package se.belbezo.math.stat.sensitivity;

import se.belbezo.math.stat.samp.dist.Unif;

public class Fast
{

    private int n;
    private int p;
    private int mi;

    public Fast(int n, int p)
    {
        this(n, p, 4);
    }

    public Fast(int n, int p, int mi)
    {
        this.p = p;
        this.mi = mi;
        this.n = getSampleSize(n, p, mi);
    }

    /**
     * The minimum size is 2·mi·om[p−1] + 1, or 73 for two parameters whatever mi is. A larger n is
     * made odd, e.g. 106 becomes 107 and 105 stays 105, so getS1 has a single middle point.
     */
    public static int getSampleSize(int n, int p, int mi)
    {
        int baseSampleSize = 1;
        int[] om = setFreq(p);
        if (p == 2)
        {
            baseSampleSize = 73;
        }
        else
        {
            baseSampleSize = 2 * mi * om[p - 1] + 1;

        }

        if (n < baseSampleSize)
        {
            return baseSampleSize;
        }
        else
        {
            return ((int) Math.floor(n / 2)) * 2 + 1;
        }
    }

    public int getSampleSize()
    {
        return getSampleSize(this.n, this.p, this.mi);
    }

    public double[][] getSample()
    {
        int[] om = setFreq(p);
        double[][] x = new double[p][n];

        for (int i = 0; i < p; i++)
        {
            for (int j = 0; j < n; j++)
            {
                // There is no random phase here. Each row is a triangle wave on [0,1] with
                // frequency om[i]; the π/2 factor turns the argument into π·k/n for offset k from
                // the middle, the same angle getS1 uses.
                x[i][j] = 0.5 + Math.asin(Math.sin(om[i] * Math.PI / 2.0 * (2.0 * (j + 1.0) - n - 1) / n)) / Math.PI;
            }
        }

        return x;
    }

    /**
     * y must have length n in getSample's order. Measured from the middle point n0 = (n−1)/2, slot
     * f−1 of ac or bc holds the coefficient for frequency f. ac fills only odd slots (even f) and
     * bc only even slots (odd f); the others stay zero.
     */
    public double[] getS1(double[] y)
    {
        int[] om = setFreq(p);

        int nq = (n - 1) / 2;
        int n0 = nq;

        double[] ac = new double[n];
        double[] bc = new double[n];
        for (int i = 1; i < n; i += 2)
        {
            for (int j = 0; j < nq; j++)
            {
                ac[i] = ac[i] + (y[n0 + j + 1] + y[n0 - j - 1]) * Math.cos((i + 1) * (j + 1) * Math.PI / n);
            }
            ac[i] = (ac[i] + y[n0]) / n;
        }
        for (int i = 0; i < n; i += 2)
        {
            for (int j = 0; j < nq; j++)
            {
                bc[i] = bc[i] + (y[n0 + j + 1] - y[n0 - j - 1]) * Math.sin((i + 1) * (j + 1) * Math.PI / n);
            }
            bc[i] = bc[i] / n;
        }

        double d = 0;
        for (int i = 0; i < n; i++)
        {
            d = d + ac[i] * ac[i] + bc[i] * bc[i];
        }
        // d sums the power over all n slots and serves as the total.
        d *= 2.0;

        double[] s1 = new double[p];
        for (int i = 0; i < p; i++)
        {
            double di = 0.0;
            for (int j = 1; j <= mi; j++)
            {
                // Harmonic j of parameter i sits in slot j·om[i] − 1.
                di = di + Math.pow(ac[j * om[i] - 1], 2) + Math.pow(bc[j * om[i] - 1], 2);
            }
            di = 2.0 * di;
            s1[i] = di / d;
        }

        return s1;
    }

    /**
     * Two parameters use fixed frequencies. Otherwise om[0] is omega[npar−1], and each later
     * frequency adds dn entries walked backwards from index npar−2, so npar can be at most 50, the
     * length of both tables.
     */
    private static int[] setFreq(int npar)
    {
        if (npar == 2)
        {
            return new int[]{5, 9};
        }
        int[] om = new int[npar];
        int[] omega = {0, 3, 1, 5, 11, 1, 17, 23, 19, 25, 41, 31, 23, 87, 67, 73, 85, 143, 149, 99, 119, 237, 267, 283,
            151, 385, 157, 215, 449, 163, 337, 253, 375, 441, 673, 773, 875, 873, 587, 849, 623, 637, 891, 943, 1171,
            1225, 1335, 1725, 1663, 2019};
        int[] dn = {4, 8, 6, 10, 20, 22, 32, 40, 38, 26, 56, 62, 46, 76, 96, 60, 86, 126, 134, 112, 92, 128, 154, 196,
            34, 416, 106, 208, 328, 198, 382, 88, 348, 186, 140, 170, 284, 568, 302, 438, 410, 248, 448, 388, 596, 216,
            100, 488, 166, 0};
        om[0] = omega[npar - 1];
        for (int i = 1; i < npar; i++)
        {
            om[i] = om[i - 1] + dn[npar - 1 - i];
        }

        return om;
    }

    /**
     * Demo at n = 105 using the same test function as Efast, with each estimate printed beside a
     * reference value.
     */
    public static void main(String args[])
    {
        int p = 3;
        int n = 105;
        int mi = 4;

        Fast FAST = new Fast(n, p, mi);
        double[][] X = FAST.getSample();

        double[] Y = new double[X[0].length];
        Unif unif = new Unif(-Math.PI, Math.PI);
        for (int i = 0; i < Y.length; i++)
        {
            Y[i] = Math.sin(unif.inv(X[0][i])) + 7 * Math.pow(Math.sin(unif.inv(X[1][i])), 2)
                    + 0.1 * Math.pow(unif.inv(X[2][i]), 4) * Math.sin(unif.inv(X[0][i]));
        }

        double[] s1 = FAST.getS1(Y);
        System.out.println("FAST Simulation ");
        System.out.println(Y.length + " simulations");
        System.out.println(n + " samples");
        System.out.println("S_1  " + s1[0] + " (0.3139)");
        System.out.println("S_2  " + s1[1] + " (0.4424)");
        System.out.println("S_3  " + s1[2] + " (0.0000)");
    }
}
