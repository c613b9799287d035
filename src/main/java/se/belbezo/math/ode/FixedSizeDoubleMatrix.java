/*
 * Ring buffer of state-vector references with the same cursor and count rules as the double ring
 * buffer. add keeps the array reference it is given, so a caller that reuses its array must pass a
 * copy. noStates is only stored and reported.
 */
package se.belbezo.math.ode;

import java.util.Arrays;

public class FixedSizeDoubleMatrix {

	private final double[][] data;
	private final int noStates;

	int size;
	int cursor;

	public FixedSizeDoubleMatrix(int maxSize, int noStates) {
		this.noStates=noStates;
		this.data = new double[maxSize][];
	}

	public final void clear() {
		size=0;
		cursor = 0;
		// Nulls the slots so that cleared rows are no longer referenced.
		Arrays.fill(data, null);
	}

	public final void add(double[] value) {
		data[cursor++] = value;
		cursor = cursor % data.length;
		size++;
	}	
	
	/** Inserts the value at the current cursor, without moving the cursor pointer.
	 * @param value
	 */
	public final void set(double[] value) {	
		this.data[cursor] = value;
	}

	public final int size() {
		if (size < data.length) {
			return size;
		}
		else {
			return data.length;
		}
	}

	public final int getNumberOfAddedValues() {
		return size;
	}
	

	public void removeLastValue() {
		if(size==0) throw new ArrayIndexOutOfBoundsException();
		
		cursor--;
		size--;
		if (cursor < 0) cursor+=data.length;
	}

	public final double[][] toArray() {
		double[][] result = new double[size()][];	
		
		if (this.size <= this.data.length ) {
			// Handle the case when we haven't reached the maximum value yet.
			System.arraycopy(data, 0, result, 0, this.size);
		} else {
			// After wrapping, the rows come out oldest first, starting from the cursor slot and
			// continuing from slot 0.
			System.arraycopy(data, this.cursor, result, 0, data.length-this.cursor);
			if (cursor > 0) {
				System.arraycopy(data, 0, result, data.length-cursor, cursor);
			}
		}
		return result;
	}

	public int getNumberOfStates() {
		return noStates;
	}

}
