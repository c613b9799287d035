/*
 * Builds 2·p runs and rates each parameter by how far its two outputs differ. getSample and the
 * static getS1 share a column order: column 2c moves parameter c to its minimum and column 2c+1
 * moves it to its maximum.
 */
package se.belbezo.math.stat.sensitivity;

import java.util.Arrays;

/**
 * One-at-a-time sensitivity: each parameter is set to its minimum and maximum
 * while the others stay at their nominal values.
 */
public class Garten
{

    private double[] nominal;
    private double[] min;
    private double[] max;

    /**
     * The arrays are copied, and the getters return copies, so outside changes do not reach the
     * design. min and max need at least nominal.length entries.
     */
    public Garten(final double[] nominal, final double[] min, final double[] max)
    {
        this.nominal = nominal.clone();
        this.min = min.clone();
        this.max = max.clone();
    }

    public int getSampleSize()
    {
        return getSampleSize(this.nominal);
    }

    public static int getSampleSize(final double[] nominal)
    {
        return getSampleSize(nominal.length);
    }

    public static int getSampleSize(final int p)
    {
        return p * 2;
    }

    public double[][] getSample()
    {
        final int p = getP();
        double[][] r = new double[p][getSampleSize()];
        for (int i = 0; i < p; i++)
        {
            Arrays.fill(r[i], this.nominal[i]);
        }
        for (int i = 0; i < 2 * p; i += 2)
        {
            // For even i this is i/2, the parameter being varied.
            final int cc = (i + 2) / 2 - 1;
            r[cc][i] = this.min[cc];
            r[cc][i + 1] = this.max[cc];
        }
        return r;
    }

    public static double[] getS1(final double[] y)
    {
        double[] s1 = new double[y.length / 2];
        for (int i = 0; i < y.length; i += 2)
        {
            // This is one minus the ratio of the smaller output to the larger: 2 and 5 give 1 −
            // 0.4 = 0.6, and equal outputs give 0. y needs an even length in getSample's order.
            s1[i / 2] = 1 - Math.min(y[i], y[i + 1]) / Math.max(y[i], y[i + 1]);
        }
        return s1;
    }

    public double getNominal(final int i)
    {
        return this.nominal[i];
    }

    public double[] getNominal()
    {
        return this.nominal.clone();
    }

    public double getMin(final int i)
    {
        return this.min[i];
    }

    public double[] getMin()
    {
        return this.min.clone();
    }

    public double getMax(final int i)
    {
        return this.max[i];
    }

    public double[] getMax()
    {
        return this.max.clone();
    }

    public int getP()
    {
        return this.nominal.length;
    }
}
