/*
 * Declares what every sampled distribution offers: parameters read and written by index or name,
 * truncation bounds, a shift and importance-sampling settings, summary statistics, and pdf, cdf,
 * inv, survival and hazard functions in both scalar and array forms. It also covers random draws
 * through rand and lhsrand, and fitting from observations through mle and mom, either of which may
 * throw SolverException. Extending Serializable marks every implementation as Serializable.
 */
package se.belbezo.math.stat.samp;

import java.io.Serializable;

import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.ode.SolverException;

public interface IDistribution extends Serializable {

	public int nPar();

	public void setPar(Object param, int i);

	public void setPar(Object param, String name);

	public void setPars(Object[] param);

	public Object getPar(int i);

	public String getParName(int i);

	public Object[] getPars();

	public Object getPar(String name);

	public boolean isValidPars(double[] param);

	public FunctionDistributionMetadata getMetadata();

	public String getExpression();

	public void setTrMin(double trmin);

	public double getTrMin();

	public void setTrMax(double trmax);

	public double getTrMax();

	public void setShift(double shift);

	public double getShift();

	public void setImpSamplType(SampUtil.IMPORTANCE_SAMPLING_TYPE imptype);

	public SampUtil.IMPORTANCE_SAMPLING_TYPE getImpSamplType();

	public void setImpSamplA(double a);

	public double getImpSamplA();

	public double min();

	public double max();

	public double range();

	public double mean();

	public double mode();

	public double median();

	public double cv();

	public double std();

	public double var();

	public double skew();

	public double kurt();

	public double entropy();

	public double getPlotMin();

	public double getPlotMax();

	public double[] pdf(double[] x);

	public double[] cdf(double[] x);

	public double[] inv(double[] p);

	public double[] survival(double[] x);

	public double pdf(double x);

	public double cdf(double x);

	public double inv(double p);

	public double survival(double x);

	public double[] hazard(double[] x);

	public double[] chazard(double[] x);

	public double hazard(double x);

	public double chazard(double x);

	public double rand();

	public double[] rand(int size);

	public double[][] rand(int size, int num);

	public double[] lhsrand(int size);

	public double[][] lhsrand(int size, int num);

	public double[] mle(double[] obs) throws SolverException;

	public double[] mom(double[] obs) throws SolverException;

	/**
	 * Redeclaring clone here makes it public with a covariant IDistribution return. Every
	 * implementation must therefore override Object's protected clone as public, and callers need
	 * no cast.
	 */
	public IDistribution clone();
}
