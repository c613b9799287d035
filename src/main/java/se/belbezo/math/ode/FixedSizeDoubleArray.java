/*
 * Ring buffer of doubles that keeps only the newest maxSize values while counting every value
 * added since clear. add writes at the cursor and wraps it to 0, so the cursor equals the added
 * count modulo capacity; get and toArray map logical indices onto that ring.
 */
package se.belbezo.math.ode;

public class FixedSizeDoubleArray {

	private final double[] data;
	private final int n;

	int size;
	int cursor;

	public FixedSizeDoubleArray(int maxSize) {
		this.data = new double[maxSize];
		this.n = maxSize;
	}

	public final void clear() {
		size=0;
		cursor = 0;
	}

	public final void add(double value) {
		data[cursor++] = value;
		if(cursor >= n ) cursor = 0;
		size++;
	}	
	
	/** Inserts the value at the current cursor, without moving the cursor pointer.
	 * @param value
	 */
	public final void set(double value) {	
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

	/**
	 * i is the logical position of an added value, and only the newest capacity values are valid:
	 * with capacity 3 and 5 adds, get(4) reads slot 1 and get(1) throws.
	 */
	public final double get(int i) {
		if (i < size-data.length || i >= size) {
			throw new ArrayIndexOutOfBoundsException();
		}
		else {
			int currentIndex = i % data.length;
			return data[currentIndex];
		}
	}

	public final double[] toArray() {
		double[] result = new double[size()];
		
		if (this.size <= this.data.length ) {
			// Handle the case when we haven't reached the maximum value yet.
			System.arraycopy(data, 0, result, 0, this.size);
		} else {
			// Once wrapped, the cursor slot holds the oldest value, so copying from the cursor to
			// the end and then from 0 to the cursor gives the values oldest first.
			System.arraycopy(data, this.cursor, result, 0, data.length-this.cursor);
			if (cursor > 0) {
				System.arraycopy(data, 0, result, data.length-cursor, cursor);
			}
		}
		return result;
	}

}
