/*
 * Describes a function by key, display name, type, description and ordered arrays of parameter and
 * return-value metadata. Arrays are never resized in place: add and remove build a new array and
 * swap it in. test checks the argument count and then each parameter's own test. equals, hashCode
 * and compareTo all use only the display name.
 */
package se.belbezo.math.common;

import java.io.Serializable;

/**
 * This class is used to describe any function. The description is limited to a
 * key (computer-friendly), a displayed name (human-friendly), and the different
 * settings and their types. It is also possible to specify a form of the
 * input-values for additional validation.
 *
 */
@SuppressWarnings("serial")
public class FunctionMetadata implements Serializable, Comparable<FunctionMetadata> {

	private static final long serialVersionUID = 1L;
	private EFunctionType type;
	private String key;
	private String displayName;
	private String description;
	/**
	 * Array order is the argument order that test checks against.
	 */
	private FunctionParameterMetadata<?>[] parameterMetadata;
	private FunctionParameterMetadata<?>[] returnValueMetadata;

	public FunctionMetadata(
			String key,
			String displayName,
			FunctionParameterMetadata<?>... parameterMetadata) {
		// Defaults to type GENERAL with a null description.
		this(key, displayName, EFunctionType.GENERAL, null, parameterMetadata);
	}

	public FunctionMetadata(
			String key,
			String displayName,
			EFunctionType type,
			FunctionParameterMetadata<?>... parameterMetadata) {
		
		this(key, displayName, type, null, parameterMetadata);
		
	}

	public FunctionMetadata(
			String key,
			String displayName,
			EFunctionType type,
			String description,
			FunctionParameterMetadata<?>... parameterMetadata) {
		this.key = key;
		this.type = type;
		this.displayName = displayName;
		this.description = description;
		this.parameterMetadata = parameterMetadata;
		// Return values start as an empty array, not null.
		this.returnValueMetadata = new FunctionParameterMetadata<?>[0];
	}

	/**
	 * The this(...) call leaves an empty parameter array, which is then replaced. Every entry is
	 * rebuilt with the FunctionParameterMetadata copy constructor, so the copy does not share
	 * entry objects. The null check covers return values set to null through
	 * setReturnValueMetadata.
	 */
	public FunctionMetadata(FunctionMetadata metadata) {
		this(metadata.key, metadata.displayName, metadata.type, metadata.description);
		parameterMetadata = new FunctionParameterMetadata<?>[metadata.getNumberOfParameters()];
		for (int i = 0; i < metadata.getNumberOfParameters(); i++) {
			parameterMetadata[i] = new FunctionParameterMetadata<>(metadata.getParameterMetadata(i));
		}
		if (metadata.returnValueMetadata != null) {
			returnValueMetadata = new FunctionParameterMetadata<?>[metadata.getNumberOfReturnValues()];
			for (int i = 0; i < metadata.getNumberOfReturnValues(); i++) {
				returnValueMetadata[i] = new FunctionParameterMetadata<>(metadata.getReturnValueMetadata(i));
			}
		}
	}

	/**
	 * Returns the internal array itself, so writing into it changes this object.
	 */
	public FunctionParameterMetadata<?>[] getReturnValueMetadata() {
		return returnValueMetadata;
	}
	
	public FunctionParameterMetadata<?> getReturnValueMetadata(int i) {
		return returnValueMetadata[i];
	}
	
	public int getNumberOfReturnValues() {
		return returnValueMetadata.length;
	}
	
	public String getDisplayName() {
		return displayName;
	}

	public String getKey() {
		return key;
	}

	public String getDescription() {
		return description;
	}

	public FunctionParameterMetadata<?>[] getParameterMetadata() {
		return parameterMetadata;
	}
	
	
	public FunctionParameterMetadata<?> getParameterMetadata(int index) {
		return parameterMetadata[index];
	}
	
	/**
	 * Entries are tried in array order, each against its main key and then its alternative keys;
	 * the first match wins. Returns null if none match, and a null entry would throw.
	 */
	public FunctionParameterMetadata<?> getParameterMetadata(String key) {
		for (FunctionParameterMetadata<?> data : parameterMetadata) {
			if (data.getKey().equals(key) || data.getAlternativeKeys().contains(key)) {
				return data;
			}
		}
		return null;
	}
	
	public String[] getParameterKeys() {
		String[] keys = new String[parameterMetadata.length];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = parameterMetadata[i].getKey();
		}
		return keys;
	}

	/**
	 * Appends at the end of a new array one longer, so an array returned earlier by
	 * getParameterMetadata no longer tracks changes.
	 */
	public void addParameterMetadata(FunctionParameterMetadata<?> metadata) {
		FunctionParameterMetadata<?>[] newData = new FunctionParameterMetadata<?>[parameterMetadata.length + 1];
		System.arraycopy(parameterMetadata, 0, newData, 0, parameterMetadata.length);
		newData[newData.length - 1] = metadata;
		parameterMetadata = newData;
	}
	
	public void setParameterMetadata(FunctionParameterMetadata<?> metadata, int i) {
		parameterMetadata[i] = metadata;
	}

	public void setParameterMetadata(FunctionParameterMetadata<?>[] metadata) {
		parameterMetadata = metadata;
	}
	
	/**
	 * A negative index or an empty array is ignored. With length 3 and i = 1, index 0 is copied,
	 * then index 2 moves to index 1. An index past the end makes arraycopy throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public void removeParameterMetadata(int i) {
		if (i >= 0 && parameterMetadata.length > 0) {
			FunctionParameterMetadata<?>[] newData = new FunctionParameterMetadata<?>[parameterMetadata.length - 1];
			if (newData.length > 0) {
				if (i > 0) {
					System.arraycopy(parameterMetadata, 0, newData, 0, i);
				}
				if (i < newData.length) {
					System.arraycopy(parameterMetadata, i + 1, newData, i, newData.length - i);
				}
			}
			parameterMetadata = newData;
		}
	}
	
	public void addReturnValueMetadata(FunctionParameterMetadata<?> metadata) {
		FunctionParameterMetadata<?>[] newData = new FunctionParameterMetadata<?>[returnValueMetadata.length + 1];
		System.arraycopy(returnValueMetadata, 0, newData, 0, returnValueMetadata.length);
		newData[newData.length - 1] = metadata;
		returnValueMetadata = newData;
	}
	
	public void setReturnValueMetadata(FunctionParameterMetadata<?> metadata, int i) {
		returnValueMetadata[i] = metadata;
	}

	public void setReturnValueMetadata(FunctionParameterMetadata<?>[] metadata) {
		returnValueMetadata = metadata;
	}
	
	/**
	 * Same steps and edge cases as removeParameterMetadata, on the return values.
	 */
	public void removeReturnValueMetadata(int i) {
		if (i >= 0 && returnValueMetadata.length > 0) {
			FunctionParameterMetadata<?>[] newData = new FunctionParameterMetadata<?>[returnValueMetadata.length - 1];
			if (newData.length > 0) {
				if (i > 0) {
					System.arraycopy(returnValueMetadata, 0, newData, 0, i);
				}
				if (i < newData.length) {
					System.arraycopy(returnValueMetadata, i + 1, newData, i, newData.length - i);
				}
			}
			returnValueMetadata = newData;
		}
	}
	

	@Override
	public String toString() {
		return displayName;
	}

	public EFunctionType getType() {
		return type;
	}

	public void setType(EFunctionType type) {
		this.type = type;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getNumberOfParameters() {
		return parameterMetadata.length;
	}
	
	/**
	 * Boxes each double so the Object form can do the check.
	 */
	public void test(double ... parameterValues) throws IllegalArgumentException {
		Object[] o = new Object[parameterValues.length];
		for (int i = 0; i < parameterValues.length; i++) {
			o[i] = parameterValues[i];
		}
		test(o);
	}

	/**
	 * The count must match exactly. A null metadata entry is rejected, and checking stops at the
	 * first parameter whose test throws.
	 */
	public void test(Object ... parameterValues) throws IllegalArgumentException {
		if (parameterValues.length != parameterMetadata.length) {
			throw new IllegalArgumentException("The number of arguments is wrong");
		}
		for (int i = 0; i < parameterMetadata.length; i++) {
			if (parameterMetadata[i] == null) {
				throw new IllegalArgumentException("The argument is empty");
			}
			parameterMetadata[i].test(parameterValues[i]);
		}
	}
	
	/**
	 * Orders by display name; a null display name on either side throws NullPointerException.
	 */
	@Override
	public int compareTo(FunctionMetadata fm) {
		return this.displayName.compareTo(fm.displayName);
	}

	/**
	 * Hashes only the display name to stay consistent with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((displayName == null) ? 0 : displayName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// The exact class check means a FunctionDistributionMetadata never equals a plain
		// FunctionMetadata, even with the same display name.
		if (getClass() != obj.getClass()) {
			return false;
		}
		FunctionMetadata other = (FunctionMetadata) obj;
		if (displayName == null) {
			if (other.displayName != null) {
				return false;
			}
		} else if (!displayName.equals(other.displayName)) {
			return false;
		}
		return true;
	}
	
}
