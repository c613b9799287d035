/*
 * Records solver output in memory without a size limit, as one growable array per column, with
 * times in column 0 and states after it. Every write appends a row, and row indices run from 0 in
 * insertion order.
 */
package se.belbezo.math.ode;

public class ODENoLimitMemoryWriter implements ODEWriter  {
	
	private final NoLimitDoubleArray[] buffer;

	/**
	 * Counts writes since the last clear. set appends a row only while this is 0, that is, before
	 * the first write; later set calls write into the slot after the last row without adding a
	 * row.
	 */
	private double saveCounter;

	public ODENoLimitMemoryWriter(int columns) {
		this.buffer = new NoLimitDoubleArray[columns+1];
		for (int i=0; i<columns+1; i++) {
			this.buffer[i] = new NoLimitDoubleArray();
		}	
	}

	@Override
	public void write(double time, double... data) {
		this.buffer[0].add(time);
		for (int i=0; i < data.length; i++) {
			this.buffer[i+1].add(data[i]);
		}
		saveCounter++;
	}

	@Override
	public void set(double time, double... data) {
		if (saveCounter==0) {
			// 'Fill up' the previous ones if any
			write(time,data);
		} else {
			
			this.buffer[0].set(time);
			for (int i=0; i < data.length; i++) {
				this.buffer[i+1].set(data[i]);
			}
		}
	}

	public double getLastTime() {
		int n = buffer[0].getSize();
		if (n==0) throw new IllegalArgumentException("No values have been added");
		return buffer[0].get(n-1);
	}

	public void clear() {
		for (int i=0; i<buffer.length; i++) {
			this.buffer[i].clear();		
		}
		// Resetting the counter lets the next set append a row again.
		saveCounter = 0;
	}

	public double getValueAt(int row, int column) {
		return buffer[column].get(row);
	}
	
	public double[] getColumn(int column) {
		return buffer[column].toArray();
	}

	public int getRowCount() {
		if ( buffer == null ) return 0;
		return buffer[0].size();
	}

	public int getColumnCount() {
		if (buffer==null) return 0;
		return buffer.length;
	}

	/**
	 * Element 0 of the returned row is the time, followed by the states.
	 */
	public double[] getRow(int r) {
		double[] row = new double[this.buffer.length];
		for (int i=0; i<this.buffer.length; i++) {
			row[i]=this.buffer[i].get(r);
		}
		return row;
	}
	
	public double[] getLastRow() {
		int n = buffer[0].getSize();
		if (n==0) throw new IllegalArgumentException("No values have been added");
		return getRow(n-1);
	}
	
	public void removeLastRow() {
		for(int i=0;i<this.buffer.length;i++) {
			if ( buffer[i].size()>0 ) buffer[i].removeLastValue();
		}
	}

	@Override
	public void close() {
		
	}

	@Override
	public void open() {
		
	}
	
	public double[][] toArray() {
		double[][] array = new double[buffer.length][];
		for (int i=0; i < buffer.length; i++ ) {
			array[i] = buffer[i].toArray();
		}
		return array;
	}

	@Override
	public double[] getTime() {
		return buffer[0].toArray();
	}

	@Override
	public double[] getStates(int i) {
		return getColumn(i+1);
	}

	@Override
	public int getNumberOfStates() {
		return buffer.length-1;
	}

	@Override
	public int getNumberOfTimePoints() {
		return buffer[0].getSize();
	}

	@Override
	public int getCapacity() {
		// Reports no practical limit because the arrays grow on demand.
		return Integer.MAX_VALUE;
	}

}
