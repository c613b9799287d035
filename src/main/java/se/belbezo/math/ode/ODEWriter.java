/*
 * Declares a store for solver results that records a state vector at each time point and returns
 * times and states.
 */
package se.belbezo.math.ode;

public interface ODEWriter {
  public int getCapacity();
  public int getNumberOfStates();
  public int getNumberOfTimePoints();
  public void open();
  public void write(final double time, final double... states);
  public double[] getTime();
  public double[] getStates(final int properties);
  public void close();
  public void set(final double time, final double[] states);
}
