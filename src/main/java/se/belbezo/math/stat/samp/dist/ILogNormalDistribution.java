/*
 * Marks log-normal distributions, exposing mu and sigma as one array.
 */
package se.belbezo.math.stat.samp.dist;

public interface ILogNormalDistribution {

    double[] getMuSigma();
}
