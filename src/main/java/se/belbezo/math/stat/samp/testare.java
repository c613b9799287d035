/*
 * Runs an ad hoc check of the sampling package by printing values to standard output for
 * inspection, with no assertions. It covers Norm pdf, cdf and inv at their edges, a parameter
 * name, digamma, EvMin and Wbl fits on one sample, and bin sizes. It also prints empirical cdf,
 * survivor and cumulative hazard columns, and Geo and Bino values.
 */
package se.belbezo.math.stat.samp;

import se.belbezo.math.stat.samp.dist.Beta;
import se.belbezo.math.stat.samp.dist.Bino;
import se.belbezo.math.stat.samp.dist.EvMin;
import se.belbezo.math.stat.samp.dist.Gam;
import se.belbezo.math.stat.samp.dist.Geo;
import se.belbezo.math.stat.samp.dist.Norm;
import se.belbezo.math.stat.samp.dist.Wbl;
import se.belbezo.math.stat.samp.hist.BinSize;

public class testare {
	/**
	 * No step is wrapped in a try block and main declares no throws clause, so the first exception
	 * ends the run and skips every later check.
	 */
	public static void main(String[] args) {

		/*
		 * Test of methods
		 */

		// Simple constructor + pdf
		System.out.println("3,2->.3 = " + new Norm(3, 2).pdf(0.3));
		// Same but with array constructor
		System.out.println("3,2->.3 = " + new Norm(new double[] { 3, 2 }).pdf(0.3));
		// Test of pdf, cdf and inv at the limits
		System.out.println("3,2->.3 = " + new Norm(new double[] { 3, 2 }).pdf(Double.POSITIVE_INFINITY));
		System.out.println("3,2->.3 = " + new Norm(new double[] { 3, 2 }).pdf(Double.NEGATIVE_INFINITY));

		System.out.println("3,2->.3 = " + new Norm(new double[] { 3, 2 }).cdf(Double.POSITIVE_INFINITY));
		System.out.println("3,2->.3 = " + new Norm(new double[] { 3, 2 }).cdf(Double.NEGATIVE_INFINITY));

		// Probabilities 0 and 1 probe the two ends of the inv range.
		System.out.println("3,2->.3 = " + new Norm(new double[] { 0, 1 }).inv(0));
		System.out.println("3,2->.3 = " + new Norm(new double[] { 0, 2 }).inv(1));

		// Test get par name
		Norm foo = new Norm(3, 2);
		System.out.println(foo.getParName(1));

		// Test the digamma function
		new Beta();
		System.out.println(DistUtil.digamma(0.2));

		System.out.println("Ev min");
		// Test the Fisher-Tippet dist
		EvMin p2 = new EvMin();
		double[] in2 = new double[] { 0.1, 0.01, 0.2, 0.4, 0.8, 0.6, 0.86, 0.4, 0.2, 0.33, 0.11, 0.111, 0.7656,
				0.556565, 0.123, 0.343, 0.343443, 0.355, 0.2424324, 0.768678768, 0.68876, 0.35354, 0.457645764, 0.56767,
				.56, 0.89, 0.908, 0.30 };

		double[] params2 = p2.mle(in2);

		for (int i = 0; i < params2.length; i++)
			System.out.println("" + params2[i]);

		///// Test Weibull
		System.out.println("Weibull");
		Wbl p3 = new Wbl();
		// The same 28 values as the EvMin sample are reused, so both fits see identical data.
		double[] in3 = new double[] { 0.1, 0.01, 0.2, 0.4, 0.8, 0.6, 0.86, 0.4, 0.2, 0.33, 0.11, 0.111, 0.7656,
				0.556565, 0.123, 0.343, 0.343443, 0.355, 0.2424324, 0.768678768, 0.68876, 0.35354, 0.457645764, 0.56767,
				.56, 0.89, 0.908, 0.30 };

		double[] params3 = p3.mle(in3);

		for (int i = 0; i < params3.length; i++)
			System.out.println("" + params3[i]);

		/////// TEST Gamma
		System.out.println("Gamma");

		new Gam();

		// Bin sizes
		System.out.println(BinSize.getSize(
				new double[] { 4, 5, 6, 7, 0.1, 0.01, 0.2, 0.4, 0.8, 0.6, 0.86, 0.4, 0.2, 0.33, 0.11, 0.111, 0.7656,
						0.556565, 0.123, 0.343, 0.343443, 0.355, 0.2424324, 0.768678768, 0.68876, 0.35354, 0.457645764,
						0.56767, 0.56, 0.89, 0.908, 0.30 },
				"Freedman-Diaconis"));

		// This sample adds 1 and 99 to the previous one, so the Optimal rule is tried on data with
		// a far outlier.
		double[] tmp = new double[] { 4, 5, 6, 7, 1, 99, 0.1, 0.01, 0.2, 0.4, 0.8, 0.6, 0.86, 0.4, 0.2, 0.33, 0.11,
				0.111, 0.7656, 0.556565, 0.123, 0.343, 0.343443, 0.355, 0.2424324, 0.768678768, 0.68876, 0.35354,
				0.457645764, 0.56767, 0.56, 0.89, 0.908, 0.30 };
		System.out.println(BinSize.getSize(tmp, "Optimal"));

		// Test empirical cdf
		double[] tmp2 = new double[] { 4, 5, 6, 7, 1, 99, 0.1, 0.01, 0.2, 0.4, 0.8, 0.6, 0.86, 0.4, 0.2, 0.33, 0.11,
				0.111, 0.7656, 0.556565, 0.123, 0.343, 0.343443, 0.355, 0.2424324, 0.768678768, 0.68876, 0.35354,
				0.457645764, 0.56767, 0.56, 0.89, 0.908, 0.30 };

		double[][] result2 = Ecdf.cdf(tmp2);
		double[][] result3 = Ecdf.survivor(tmp2);
		double[][] result4 = Ecdf.cumhazard(tmp2);

		// The loop bound comes from result4 alone, so it relies on the rows read from result2 and
		// result3 being at least that long. Rows 1 and 0 of result2 are both printed.
		for (int i = 0; i < result4[0].length; i++) {
			System.out.println(result2[1][i] + " \t" + result2[0][i] + " \t" + result3[0][i] + " \t" + result4[0][i]);
		}

		///// GEO
		Geo geo = new Geo();
		// Integer points 0, 1, 3 and 4 exercise pdf and cdf, and inv is called at 0, at 1 and at
		// two probabilities in between.
		System.out.println(geo.pdf(0) + " " + geo.pdf(1) + " " + geo.pdf(3) + " " + geo.pdf(4));
		System.out.println(geo.cdf(0) + " " + geo.cdf(1) + " " + geo.cdf(3) + " " + geo.cdf(4));
		System.out.println(geo.inv(0) + " " + geo.inv(1) + " " + geo.inv(0.78) + " " + geo.inv(0.99));

		///// BINOMIAL
		Bino bino = new Bino(56, 0.5);
		System.out.println(bino.pdf(3) + " ");
		System.out.println(bino.cdf(3) + " ");
		// A probability this close to 1 pushes inv far into the upper tail of Bino(56, 0.5).
		System.out.println(bino.inv(0.99999999) + " ");

	}
}
