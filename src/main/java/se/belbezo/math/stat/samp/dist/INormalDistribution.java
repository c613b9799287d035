/*
 * Marks normal distributions, exposing mu and sigma as one array.
 */
package se.belbezo.math.stat.samp.dist;

public interface INormalDistribution {

    double[] getMuSigma();
}
