package se.belbezo.math.common;

/**
 * Untyped counterpart of IJavaModel. Inputs and results travel as Object, so the model and caller
 * must agree on runtime types.
 */
public interface IJavaModel2 {

    public void setInput(String inputName, Object value) throws Exception;

    public Object getResult(String outputName) throws Exception;

    public void setTime(double t);

    public void init();

    public void simulationStarted();

    public void simulationEnded();

    public void setIteration(int iteration);

    public void setProbabilistic(boolean isProbabilistic);

    /**
     * Sets the home dir of the model - the dir is the dir of the model library -
     * typically a jar with additional resources - such as files.
     *
     * @param dir
     */
    public void setModelHome(String dir);

    public void dispose();
}
