/*
 * Records solver output in memory as ring buffers of times and state vectors, each keeping the
 * newest bufferSize entries. write stores one call in every saveFrequency, and set either stores
 * or places values at the pending cursor slot, depending on that counter.
 */
package se.belbezo.math.ode;

public class ODEFastMemoryWriter implements ODEWriter {
	
	private final FixedSizeDoubleArray times;
	private final FixedSizeDoubleMatrix states;
	private final int saveFrequency;

	/**
	 * Cycles from 0 to saveFrequency-1 and stays 0 when saveFrequency is 1 or less; with frequency
	 * 3, calls 1, 4 and 7 are stored.
	 */
	private int saveCounter;

	public ODEFastMemoryWriter(int bufferSize, int columns) {
		this(bufferSize,1,columns);
	}
	
	public ODEFastMemoryWriter(int bufferSize, int saveFrequency, int columns) {
		this.saveFrequency = saveFrequency;
		this.states = new FixedSizeDoubleMatrix(bufferSize, columns);
		this.times = new FixedSizeDoubleArray(bufferSize);
	}

	@Override
	public void write(double time, double... data) {
		if (saveCounter==0) {
			this.times.add(time);
			// Cloned because the matrix buffer keeps the reference and callers may reuse their
			// array.
			this.states.add(data.clone());
		}
		if (saveFrequency > 1 ) {
			saveCounter++;
			saveCounter %= saveFrequency;
		}
	}

	@Override
	public void set(double time, double... data) {
		if (saveCounter==0) {
			// 'Fill up' the previous ones if any
			write(time,data);
		} else {
			this.times.set(time);
			this.states.set(data.clone());
		}
	}

	public double getLastTime() {
		int n = times.getNumberOfAddedValues();
		if (n==0) throw new IllegalArgumentException("No values have been added");
		return times.get(n-1);
	}

	public void clear() {
		times.clear();
		states.clear();		
		saveCounter = 0;
	}

	@Override
	public double[] getTime() {
		return times.toArray();
	}

	@Override
	public int getNumberOfStates() {
		return states.getNumberOfStates();
	}

	public double[][] getStates() {
		return states.toArray();
	}

	@Override
	public void close() {
		
	}

	@Override
	public void open() {
		
	}

	@Override
	public double[] getStates(int i) {
		// Builds state i of each retained row, oldest first.
		double[][] rows = states.toArray();
		double[] column = new double[rows.length];
		for (int r=0; r<rows.length; r++) {
			column[r] = rows[r][i];
		}
		return column;
	}

	@Override
	public int getNumberOfTimePoints() {
		return times.getNumberOfAddedValues();
	}

	@Override
	public int getCapacity() {
		return 0;
	}

}
