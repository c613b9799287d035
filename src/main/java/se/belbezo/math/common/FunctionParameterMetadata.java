/*
 * Extends the key, name, type, default and description kept by PropertyInfo with allowed values,
 * an auto-allowed flag, a read-only flag, boundary conditions and alternative keys. Apart from the
 * copy constructor, the constructors fill absent arguments with null, false or an empty array.
 * They funnel, directly or through another overload, into the constructor that takes alternative
 * keys and an explicit class. test then checks a candidate value in a fixed order: non-null first,
 * boundary conditions for numbers next, membership in the allowed values last. It throws
 * IllegalArgumentException at the first check that fails.
 */
package se.belbezo.math.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds basic metadata for a function parameter.
 *
 * @param <T>
 */
public class FunctionParameterMetadata<T> extends PropertyInfo<T> {

    /**
     * Values that test accepts; an empty array puts no restriction on the value, and the
     * convenience constructors supply an empty array when none is given.
     */
    T[] allowedValues;
    /**
     * Only stored and exposed through the accessors; test does not consult it.
     */
    boolean autoAllowed;
    /**
     * Read only flag - is this a parameter or a constant.
     */
    boolean readOnly;
    /**
     * Boundary conditions of function parameter.
     */
    BoundaryConditions conditions;

    /**
     * Stays null until a non-empty key array is supplied; getAlternativeKeys turns null into an
     * empty set.
     */
    Set<String> alternativeKeys;

    //--------------------------------------------------------------------------

    /**
     * Constructor.
     *
     * @param key
     * @param name
     * @param description
     */
    public FunctionParameterMetadata(String key, String name, String description) {
        // No default value and no class, so the type ends up null unless set later; no conditions,
        // auto off, no allowed values.
        this(key, name, null, description, null, false, (T[]) new Object[0]);
    }
    //--------------------------------------------------------------------------

    /**
     * Constructor.
     *
     * @param key
     * @param name
     * @param type
     * @param description
     */
    public FunctionParameterMetadata(String key, String name, Class<T> type, String description) {
        // Goes straight to the base constructor with the explicit type, so the type is known even
        // without a default value.
        this(key, name, null, type, description, null, false, false, (T[]) new Object[0]);
    }
    //--------------------------------------------------------------------------

    /**
     * Simple constructor.
     *
     *
     * @param key The property key
     * @param name Property name used for display in User Interfaces
     * @param defaultValue
     * @param description
     */
    public FunctionParameterMetadata(String key, String name, T defaultValue, String description) {
        // With no class given, the type is inferred from the runtime class of defaultValue, e.g.
        // 3.0 gives Double.
        this(key, name, defaultValue, description, null, false, (T[]) new Object[0]);
    }
    //--------------------------------------------------------------------------

    public FunctionParameterMetadata(String key, String[] altKeys, String name, T defaultValue, String description) {
        // Routes through the alternative-key chain so the extra keys get registered.
        this(key, altKeys, name, defaultValue, description, null, false, (T[]) new Object[0]);
    }
    //--------------------------------------------------------------------------

    /**
     * Constructor with possible values.
     *
     * @param key
     * @param name
     * @param defaultValue
     * @param description
     * @param possibleValues
     */
    public FunctionParameterMetadata(String key, String name, T defaultValue, String description, T... possibleValues) {
        this(key, name, defaultValue, description, null, false, possibleValues);
    }
    //--------------------------------------------------------------------------

    public FunctionParameterMetadata(String key, String name, T defaultValue, String description, boolean autoAllowed) {
        this(key, name, defaultValue, description, null, autoAllowed, (T[]) new Object[0]);
    }
    //--------------------------------------------------------------------------

    public FunctionParameterMetadata(String key, String name, T defaultValue, String description,
            boolean autoAllowed, T... possibleValues) {
        this(key, name, defaultValue, description, null, autoAllowed, possibleValues);
    }
    //--------------------------------------------------------------------------

    public FunctionParameterMetadata(String key, String[] altKeys, String name, T defaultValue, String description,
            boolean autoAllowed, T... possibleValues) {
        this(key, altKeys, name, defaultValue, description, null, autoAllowed, possibleValues);
    }
    //--------------------------------------------------------------------------

    /**
     * Constructor with possible values and boundary conditions.
     *
     * @param key
     * @param name
     * @param defaultValue
     * @param description
     * @param conditions
     * @param possibleValues
     */
    public FunctionParameterMetadata(String key, String name, T defaultValue, String description,
            BoundaryConditions conditions, T... possibleValues) {
        this(key, name, defaultValue, description, conditions, false, possibleValues);
    }
    //--------------------------------------------------------------------------

    public FunctionParameterMetadata(String key, String name, T defaultValue, String description,
            BoundaryConditions conditions, boolean autoAllowed) {
        this(key, name, defaultValue, description, conditions, autoAllowed, (T[]) new Object[0]);
    }
    //--------------------------------------------------------------------------

    public FunctionParameterMetadata(String key, String name, T defaultValue, String description,
            BoundaryConditions conditions, boolean autoAllowed, T... possibleValues) {
        // Adds readOnly = false and continues toward the base constructor.
        this(key, name, defaultValue, description, conditions, autoAllowed, false, possibleValues);
    }
    //--------------------------------------------------------------------------

    public FunctionParameterMetadata(String key, String[] altKeys, String name, T defaultValue, String description,
            BoundaryConditions conditions, boolean autoAllowed, T... possibleValues) {
        // The null is the class argument, leaving type inference to the default value.
        this(key, altKeys, name, defaultValue, null, description, conditions, autoAllowed, false, possibleValues);
    }
    //--------------------------------------------------------------------------

    public FunctionParameterMetadata(String key, String name, T defaultValue, String description, BoundaryConditions conditions,
            boolean autoAllowed, boolean readOnly, T... possibleValues) {
        // The null here is the class argument of the base constructor.
        this(key, name, defaultValue, null, description, conditions, autoAllowed, readOnly, possibleValues);
    }
    //--------------------------------------------------------------------------

    public FunctionParameterMetadata(FunctionParameterMetadata<T> metadata) {
        super(metadata);
        conditions = metadata.conditions;
        // The allowed-values array and the alternative-key set are shared with the source, not
        // duplicated, so later changes to their contents show in both objects.
        allowedValues = metadata.allowedValues;
        autoAllowed = metadata.autoAllowed;
        readOnly = metadata.readOnly;
        alternativeKeys = metadata.alternativeKeys;
    }
    //--------------------------------------------------------------------------

    /**
     * Base constructor.
     *
     * @param key
     * @param name
     * @param defaultValue
     * @param clazz
     * @param description
     * @param conditions
     * @param autoAllowed
     * @param readOnly
     * @param possibleValues
     */
    public FunctionParameterMetadata(String key, String name, T defaultValue, Class<T> clazz, String description,
            BoundaryConditions conditions, boolean autoAllowed, boolean readOnly, T[] possibleValues) {
        // Null alternative keys leave alternativeKeys null.
        this(key, null, name, defaultValue, clazz, description, conditions, autoAllowed, readOnly, possibleValues);
    }
    //--------------------------------------------------------------------------

    public FunctionParameterMetadata(String key, String[] alternativeKeys, String name, T defaultValue, Class<T> clazz,
            String description, BoundaryConditions conditions, boolean autoAllowed, boolean readOnly,
            T[] possibleValues) {
        // The explicit class wins; otherwise the default value's runtime class is used; with
        // neither, the type is null.
        super(key, name, defaultValue, clazz != null ? clazz : (defaultValue != null ? (Class<T>) defaultValue.getClass() : null), description);
        this.autoAllowed = autoAllowed;
        this.conditions = conditions;
        this.allowedValues = possibleValues;
        this.readOnly = readOnly;
        // A null or empty key array here leaves the field null.
        setAlternativeKeys(alternativeKeys);
    }
    //--------------------------------------------------------------------------

    public FunctionParameterMetadata<T> altKeys(String... keys) {
        // Returns this so the call can be chained onto a constructor, e.g. new
        // FunctionParameterMetadata<>(...).altKeys("x", "y").
        setAlternativeKeys(keys);
        return this;
    }
    //--------------------------------------------------------------------------

    public void setAlternativeKeys(String[] keys) {
        // A null or empty array changes nothing, so it cannot clear keys set earlier; duplicates
        // collapse in the HashSet, e.g. {"a", "a", "b"} gives two keys.
        if(keys != null && keys.length > 0)
            alternativeKeys = new HashSet<>(Arrays.asList(keys));
    }
    //--------------------------------------------------------------------------

    /**
     * Is the function parameter read only, aka a constant.
     *
     * @return
     */
    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Configure the function parameter as a constant.
     *
     * @param readOnly
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Get an array of allowed values for this function parameter.
     *
     * @return
     */
    public T[] getAllowedValues() {
        // Returns the held array itself, so a caller editing it changes what test accepts.
        return allowedValues;
    }

    public boolean isAutoAllowed() {
        return autoAllowed;
    }

    public void setAutoAllowed(boolean autoAllowed) {
        this.autoAllowed = autoAllowed;
    }

    /**
     * Sets a list of possible values, or allowed values for this function
     * parameter.
     *
     * @param allowedValues
     */
    public void setAllowedValues(T[] allowedValues) {
        // Stored as given, not copied; an empty array lifts the restriction in test.
        this.allowedValues = allowedValues;
    }

    /**
     * Set special boundary conditions for this function parameter.
     *
     * @param conditions
     */
    public void setConditions(BoundaryConditions conditions) {
        this.conditions = conditions;
    }

    /**
     * Get the currently set boundary conditions of this parameter.
     *
     * @return
     */
    public BoundaryConditions getConditions() {
        return conditions;
    }

    /**
     * Throws IllegalArgumentException naming the parameter at the first failed check; returns
     * normally when every check passes.
     */
    public void test(Object value) throws IllegalArgumentException {
        if (value == null) {
            // Null is rejected before any other check, even when there are no conditions or
            // allowed values.
            throw new IllegalArgumentException(getName() + " must not be empty");
        }
        // Boundary conditions apply only to Number values; any other type goes straight to the
        // allowed-value check.
        if (conditions != null && value instanceof Number) {
            conditions.test((Number) value);
        }
        if (allowedValues.length > 0) {                       // Check for allowed values.
            boolean equals = false;
            // The loop stops at the first match.
            for (int i = 0; i < allowedValues.length && !equals; i++) {
                // Equality is that of the allowed element, so the type matters: with allowed {1.0,
                // 2.0}, a Double 1.0 passes but an Integer 1 fails, because Double.equals rejects
                // an Integer.
                equals |= allowedValues[i].equals(value);
            }
            if (!equals) {
                // E.g. name Order with allowed {1, 2} gives "Order must be equal to one of [1,
                // 2]".
                throw new IllegalArgumentException(getName() + " must be equal to one of " + Arrays.toString(allowedValues));
            }
        }
    }

    public Set<String> getAlternativeKeys() {
        // Returns the internal set itself when present, so changes to it affect this object;
        // otherwise it returns an immutable empty set, so callers never get null.
        return alternativeKeys != null ? alternativeKeys : Collections.emptySet();
    }
}
