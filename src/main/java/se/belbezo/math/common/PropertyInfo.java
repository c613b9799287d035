/*
 * Holds a property's key, display name, value type, default value and description, with a getter
 * and a setter for each. Identity rests on the key: hashCode, compareTo and toString read only the
 * key, and equals reads the key plus the exact class. So two objects that differ in every other
 * field still match. The four shorter constructors delegate to the five-argument one, which infers
 * the type from the default value's runtime class when no class is given.
 */
package se.belbezo.math.common;

import java.io.Serializable;

/**
 * Holds basic metadata for a property of something.
 *
 * @param <T>
 */
public class PropertyInfo<T> implements Comparable<PropertyInfo<T>>, Serializable {

    /**
     * Property key - clean formatting.
     */
    private String key;
    /**
     * Name of the Property - should normally be defined.
     */
    private String name;
    /**
     * Null when neither a class nor a non-null default value was supplied.
     */
    private Class<T> parameterType;
    private T defaultValue;
    private String description;


    public PropertyInfo(String key, String name) {
        this(key, name, null, null, null);
    }
    //--------------------------------------------------------------------------

    public PropertyInfo(String key, String name, String description) {
        this(key, name, null, null, description);
    }
    //--------------------------------------------------------------------------

    public PropertyInfo(String key, String name, Class<T> type, String description) {
        this(key, name, null, type, description);
    }
    //--------------------------------------------------------------------------

    public PropertyInfo(String key, String name, T defaultValue, String description) {
        this(key, name, defaultValue, null, description);
    }
    //--------------------------------------------------------------------------

    public PropertyInfo(PropertyInfo<T> metadata) {
        // Copies field references, so the default value object is shared with the source.
        this.key = metadata.key;
        this.name = metadata.name;
        this.parameterType = metadata.parameterType;
        this.defaultValue = metadata.defaultValue;
        this.description = metadata.description;
    }
    //--------------------------------------------------------------------------

    /**
     * @param key
     * @param name
     * @param defaultValue
     * @param clazz
     * @param description
     */
    public PropertyInfo(String key, String name, T defaultValue, Class<T> clazz, String description) {
        super();
        this.key = key;
        this.name = name;
        this.defaultValue = defaultValue;
        // E.g. a default of 2.5 with a null class gives Double.class; a null default with a null
        // class leaves the type null.
        if (clazz == null && defaultValue != null) {
            clazz = (Class<T>) defaultValue.getClass();
        }
        this.parameterType = clazz;
        this.description = description;
    }

    //--------------------------------------------------------------------------
    public void setKey(String key) {
        // The key drives equals and hashCode, so rekeying an instance already stored in a HashSet
        // or HashMap leaves it under its old hash, where lookups miss it.
        this.key = key;
    }

    //--------------------------------------------------------------------------
    public void setName(String name) {
        this.name = name;
    }

    //--------------------------------------------------------------------------
    public String getName() {
        return name;
    }

    //--------------------------------------------------------------------------
    public Class<T> getParameterType() {
        return parameterType;
    }

    //--------------------------------------------------------------------------
    public T getDefaultValue() {
        return defaultValue;
    }

    //--------------------------------------------------------------------------
    public String getKey() {
        return key;
    }

    //--------------------------------------------------------------------------
    public String getDescription() {
        return description;
    }

    //--------------------------------------------------------------------------
    public void setParameterType(Class<T> parameterType) {
        // Not checked against the class of the current default value.
        this.parameterType = parameterType;
    }

    //--------------------------------------------------------------------------
    public void setDefaultValue(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    //--------------------------------------------------------------------------
    public void setDescription(String description) {
        this.description = description;
    }
    //--------------------------------------------------------------------------

    @Override
    public int compareTo(PropertyInfo<T> o) {
        // Orders by String.compareTo on the keys, which compares UTF-16 code units, so "B" sorts
        // before "a"; both keys must be non-null, or a NullPointerException follows.
        return this.key.compareTo(o.getKey());
    }
    //--------------------------------------------------------------------------

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null key hashes to 31 and a key k to 31 + k.hashCode(), which matches equals comparing
        // only keys.
        result = prime * result + ((key == null) ? 0 : key.hashCode());
        return result;
    }
    //--------------------------------------------------------------------------

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact class: a subclass instance never equals a base instance with the same
        // key, although compareTo returns 0 for them.
        if (getClass() != obj.getClass())
            return false;
        PropertyInfo other = (PropertyInfo) obj;
        // Two null keys count as equal.
        if (key == null) {
            if (other.key != null)
                return false;
        } else if (!key.equals(other.key))
            return false;
        return true;
    }
    //--------------------------------------------------------------------------

    @Override
    public String toString() {
        // Returns null when the key is null.
        return key;
    }
    //--------------------------------------------------------------------------
}
