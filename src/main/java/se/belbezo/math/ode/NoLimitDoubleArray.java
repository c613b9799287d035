/*
 * Growable array of doubles appended in order; cursor is both the count and the next write slot,
 * and clear keeps the grown storage.
 */
package se.belbezo.math.ode;

public class NoLimitDoubleArray {

	private double[] data;

	int cursor;

	public NoLimitDoubleArray() {
		this.data = new double[1000];
	}

	public final void clear() {
		cursor = 0;
	}

	public final void add(double value) {
		// When full, capacity grows by half: 1000, then 1500, then 2250.
		if ( cursor == data.length ) {
			double[] newData = new double[3*data.length/2];
			System.arraycopy(data, 0, newData, 0, data.length);
			data=null;
			data=newData;
		}
		data[cursor++] = value;
	}	
	
	/** Inserts the value at the current cursor, without moving the cursor pointer.
	 * @param value
	 */
	public final void set(double value) {	
		// Writes to the slot after the last added value without counting it, so a later add
		// overwrites it.
		this.data[cursor] = value;
	}

	public final int size() {
		return cursor;
	}

	public final double getLastValue() {
		if(cursor==0) throw new ArrayIndexOutOfBoundsException();
		
		return data[cursor-1];
	}

	public void removeLastValue() {
		if(cursor==0) throw new ArrayIndexOutOfBoundsException();
		
		cursor--;
	}

	public final double get(int i) {
		return data[i];
	}

	public final double[] toArray() {
		double[] result = new double[cursor];	
		System.arraycopy(data, 0, result, 0, result.length);
		return result;
	}

	public int getSize() {
		return cursor;
	}

}
