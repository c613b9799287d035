package se.belbezo.math.stat.samp;

/**
 * Marks a distribution as continuous; it adds no members to IDistribution.
 */
public interface IContinuousDistribution extends IDistribution
{

}
