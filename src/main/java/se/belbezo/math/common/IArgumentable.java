package se.belbezo.math.common;

import java.beans.PropertyVetoException;
import java.util.List;

/**
 * Arguments are enumerated inputs.
 * <p>
 * Arguments are used to enumerate the list of input arguments of a computational unit,
 * such as a function or a model.
 * <p>
 * Arguments are indexed, starting from 0, as opposed to the more common
 * definition of <tt>y = f(x)</tt> where <tt>x</tt> is the first
 * argument and <tt>y</tt> is the second - in this model arguments are counted
 * starting at 0, and thus <tt>x</tt> will be the first argument, and <tt>y</tt> the second.
 *
 *
 */
public interface IArgumentable {

    /**
     * Argument positions run from 0 to getNumberOfArguments() - 1, and getArgumentPosition returns
     * -1 for an absent argument. Every argument is FunctionParameterMetadata<Double>.
     * setArgumentName declares PropertyVetoException, so a rename can be vetoed, and this key
     * names the change of the argument list as a whole.
     */
    public static final String PROPERTY_ARGUMENTS = "expression-arguments";
    /**
     * The change support key for argument renaming.
     */
    public static final String PROPERTY_ARGUMENT_NAME = "argument-name";

    /**
     * Returns a list of all argument names. The results are ordered
     * in such a way that the first argument will be at position 0.
     *
     * @return
     */
    public List<String> getArgumentNames();

    /**
     * Finds the argument matching the supplied name and returns it.
     *
     * @param name
     * @return
     */
    public FunctionParameterMetadata<Double> getArgument(String name);

    /**
     * Finds the argument located at the supplied index and
     * returns it.
     *
     * @param index
     * @return
     */
    public FunctionParameterMetadata<Double> getArgument(int index);

    /**
     * Returns the position of the supplied argument.
     * <p>
     * Will return -1 if not found.
     *
     * @param parameter
     * @return
     */
    public int getArgumentPosition(FunctionParameterMetadata<Double> parameter);

    /**
     * Returns the total number of arguments for the
     * function.
     *
     * @return
     */
    public int getNumberOfArguments();

    /**
     * Creates a new argument with the given name. The name must
     * not already exist!
     *
     * @param name
     */
    public void addArgument(String name);

    /**
     * Adds the new argument to the argument list.
     *
     * The argument must not already exist!
     *
     * @param argument
     */
    public void addArgument(FunctionParameterMetadata<Double> argument);

    /**
     * Removes an argument from the list.
     *
     * @param position
     */
    public void removeArgument(int position);

    /**
     * Sets the name of an argument.
     *
     * @param position
     * @param name
     */
    public void setArgumentName(int position, String name) throws PropertyVetoException;


}
