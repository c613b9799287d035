/*
 * Contract for passing named double inputs to a model and reading named results, as scalars or as
 * arrays of one to three dimensions; the array result variants take a caller-supplied array
 * instead of returning one.
 */
package se.belbezo.math.common;

public interface IJavaModel {

    public void setInput(String inputName, double value) throws Exception;

    public void setInput(String inputName, double[] value) throws Exception;

    public void setInput(String inputName, double[][] value) throws Exception;

    public void setInput(String inputName, double[][][] value) throws Exception;

    public double getResult(String outputName) throws Exception;

    public void getResult(String outputName, double[] value) throws Exception;

    public void getResult(String outputName, double[][] value) throws Exception;

    public void getResult(String outputName, double[][][] value) throws Exception;

}
