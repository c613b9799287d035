package se.belbezo.math.stat.samp;

/**
 * Marks a distribution as discrete; it adds no members to IDistribution.
 */
public interface IDiscreteDistribution extends IDistribution
{

}
