package se.belbezo.math.ode;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.la4j.matrix.Matrix;
import org.la4j.matrix.functor.MatrixProcedure;
import org.la4j.matrix.source.MatrixSource;
import org.la4j.matrix.sparse.CCSMatrix;
import org.la4j.matrix.sparse.CRSMatrix;
import org.la4j.matrix.sparse.SparseMatrix;
import org.la4j.vector.Vector;

import se.belbezo.math.common.ArrayUtil;
import se.belbezo.math.common.IAbortable;

/**
 * Class for colgroup calculations.<br>
 * Groups the columns of a sparsity pattern so that columns within a group
 * share no non-zero rows.
 */
public class Colgroup {

	private IAbortable abortable;
	
	public Colgroup(IAbortable abortable) {
		setAbortable(abortable);
	}

	public void setAbortable(IAbortable abortable) {
		this.abortable = abortable;
	}

	/**
	 * Returns a group number, starting at 1, for each column of the pattern. Two columns in the
	 * same group never have a non-zero in the same row.
	 */
	public int[] get (CCSMatrix matrix){
		int n = matrix.rows();
		int m = matrix.columns();
		
		CRSMatrix rowMatrix = asRowMatrix(matrix);

		// Special case: a row without zero elements gives every column its own group
		checkAborted();
		Counter counter = new Counter();
		for (int i = 0; i < n; i++) {
			counter.reset();
			rowMatrix.eachNonZeroInRow(i, counter);
			// Counter counts only strictly positive entries. A row with n of them meets every
			// column, so no two columns can share a group and the result is returned at once.
			if (counter.getCount() == n) {
				return ArrayUtil.range(1,n);
			}
		}
		
		checkAborted();
		
		// Compute matrix transposed times itself S' * S
		int[][] dense = new int[n][n];
		for (int j = 0; j < n; j++) {
			for (int i = 0; i < n; i++) {
				dense[j][i] = (int) matrix.get(j,i); // Compute the non-transposed example...
			}			
		}
		
		if (abortable != null && abortable.isAborted()) {
			throw new RuntimeException("Aborted.");
		}
		
		// tt[i][j] is non-zero exactly when columns i and j share a non-zero row, provided the
		// pattern has no negative entries.
		final int[][] tt = multiplyWithTransposed(dense);
		
		SparseMatrix TT = new CCSMatrix(new MatrixSource() {
			
			@Override
			public double get(int i, int j) {
				return tt[i][j];
			}
			
			@Override
			public int columns() {
				return tt.length;
			}
			
			@Override
			public int rows() {
				return tt.length;
			}
		});
		
		int[] g = new int[n];
		int groupnum = 0;
		List<Integer> J = new LinkedList<Integer>();
		for (int i = 0; i < n; i++) {
			J.add(i);
		}
		
		// Greedy grouping. Each pass removes at least the first remaining column, so the loop ends
		// after at most n passes.
		while (J.size()> 0) {
			checkAborted();
			
			// Start a new group
			groupnum++;
			int first = J.remove(0).intValue();
			g[first] = groupnum;
			
			// Set the column
			Vector col = TT.getColumn(first);
			// col is the sum of the group members' columns of S' * S. col.get(k) == 0 means column
			// k shares no row with any member, so k can join the group.
			for( Iterator<Integer> i=J.iterator(); i.hasNext(); ) {
				int k = i.next();
				if (col.get(k) == 0) {
					col = col.add(TT.getColumn(k));
					g[k] = groupnum;
					i.remove();
				}				
			}
		}
		
		return g;
	}
	
	private void checkAborted() {
		if (abortable != null && abortable.isAborted()) {
			throw new RuntimeException("Aborted");
		}
	}

	/**
	 * Returns C = A' * A, with C[i][j] = sum over k of A[k][i] * A[k][j]. Zero factors are
	 * skipped. Example: A = {{1,1},{0,1}} gives C = {{1,1},{1,2}}.
	 */
	private int[][] multiplyWithTransposed(int[][] A) {
			int n = A.length;
			int[][] C = new int[n][n];
			for (int i = 0; i < n; i++) {
				for (int k = 0; k < n; k++) {
					int aki = A[k][i];
					if (aki != 0) {
						for (int j = 0; j < n; j++) {
							int akj = A[k][j];
							if (akj != 0)
								C[i][j] += aki * akj;
						}
					}

				}
			}
			return C;
	}
	
	public void dispose() {
	}

	public static class Summer implements MatrixProcedure {

		double sum;
		private final Matrix him;
		private int j;
		
		public Summer (Matrix him) {
			this.him = him;
		}
		
		public void reset(int j) {
			this.sum = 0;
			this.j = j;
		}
		
		public double getCount() {
			return sum;
		}

		public void apply(int i, int j, double x) {
		}

		
	}
	
	/**
	 * Copies the non-zeros into row-compressed form so that each row can be walked with
	 * eachNonZeroInRow. Capacity is preset to the number of non-zeros.
	 */
	protected static CRSMatrix asRowMatrix(CCSMatrix matrix) {
		final CRSMatrix rowMatrix = new CRSMatrix(matrix.rows(), matrix.columns(), matrix.cardinality());
		matrix.eachNonZero( (i,j,value)->rowMatrix.set(i, j, value));
		return rowMatrix;
	}
	
	public static class Counter implements MatrixProcedure {

		int count;

		public void reset() {
			this.count = 0;
		}
		
		public int getCount() {
			return count;
		}

		public void apply(int i, int j, double x) {
			if (x>0) {
				count++;
			}
			
		}

		
	}

    /**
     * FastMatrix
     * @param S - The Sparsity pattern (in transposed order!, i.e. giving S', not S as input)
     * @return the group number of each column
     */
    public int[] getFast(CCSMatrix S) {

    	int n = S.columns();
    	/* Get the size of the input (i.e. number of columns/rows) */
    	
        CompressedColumns ccs = new CompressedColumns(S);
        // Standard compressed-column arrays. Rows of column i are row_ind[col_ptr[i]] to
        // row_ind[col_ptr[i+1]-1].
        int[] col_ptr = ccs.Ap;
        int[] row_ind = ccs.Ai;
        
        
        // Compute matrix transposed times itself S' * S
        
        // Storage for the lower triangle of S' * S, grown as needed
    	final int[] col_ptr_TT = new int[n+1];
    	// Starts at twice the number of non-zeros and grows on demand through ensureCapacity.
    	int[] row_ind_TT = createArray(S); 
    	int[] val_TT = createArray(S);
   
    	/*
    	   Number of non-zeros per column, i.e. the diagonal of S' * S
    	*/    	
    	int[] diag = new int[n];
    	for (int i = 0; i < n; i++) {
    		// For a 0/1 pattern, this count is also the diagonal entry of S' * S.
    		diag[i] = col_ptr[i+1] - col_ptr[i];
    	}
    	
    	// compute S' * S [column wise]
    	int index_val = 0;
    	
    	for (int i = 0; i < n; i++) {
    		checkAborted();
    		
    		// A column with no non-zeros adds no entries, so col_ptr_TT[i+1] equals col_ptr_TT[i].
    		int li = diag[i];
    		if (li >  0) {
    			// A non-zero element
				
				val_TT = ensureCapacity(val_TT, index_val + n);
    			val_TT[index_val] = li;
    			row_ind_TT = ensureCapacity(row_ind_TT, index_val + n);
    				row_ind_TT[index_val++] = i;
				
				final int col_ptr_i = col_ptr[i];
    			
    			// Then, for rows below i
				for (int j = i + 1; j < n; j++) {
    				int lj = diag[j];

    				if (lj>0) {
    					final int col_ptr_j = col_ptr[j];

			    		int index_i = 0, index_j = 0, count = 0;
			    		
			    		// Count the common row indices of columns i and j
	    				while (index_i < li && index_j < lj) {
	    					int a = row_ind[col_ptr_i + index_i];
	    					int b = row_ind[col_ptr_j + index_j];
	    					
	    					if ( a < b ) { 
	    						index_i++;
	    					} else if ( a > b) {
	    						index_j++;
	    					} else {
	    						index_i++;
	    						index_j++;
	    						count++;
	    					}
	    				}
	    			
	    				if (count > 0) {
		    				val_TT[index_val] = count;
		    				row_ind_TT[index_val++] = j;
	    				}
    				}
    				
    			}
    		}
    		// Only the lower triangle, rows >= i, is stored for column i.
    		col_ptr_TT[i+1] = index_val;
    	}
		
    	final int[] g = new int[n];
    	int groupnum = 0;
    	
    	List<Integer> J = new LinkedList<Integer>();
    	for (int i = 0; i < n; i++) {
    		J.add(i);
    	}
    	
    	// Greedily assign the columns to groups
    	while (J.size() > 0) {
    		checkAborted();
    		
    		// Set the first k (pick from beginning)
    		groupnum++;
    		int J0 = J.remove(0).intValue();
    		g[J0] = groupnum;
    		
    		// Create an uncompressed column
    		double[] col = new double[n];
    		for (int i = col_ptr_TT[J0]; i < col_ptr_TT[J0+1]; i++) {
    			col[ row_ind_TT[i] ] = val_TT[i];
    		}
    		
    		// Iterate the remaining...
    		for (Iterator<Integer> ii = J.iterator(); ii.hasNext(); ) {
    			int k = ii.next();
    		
    			if (col[k] == 0) {
    				// Add
    				for (int i = col_ptr_TT[k]; i < col_ptr_TT[k+1]; i++) {
    					col[ row_ind_TT[i] ] += val_TT[i];
    				}

    				// Update 
    				g[k] = groupnum;

    				// k found... remove it.
    				ii.remove();
    			}
    		}
    	}
    	return g;

    }



	/**
	 * Initial capacity is twice the cardinality of s.
	 */
	private int[] createArray(CCSMatrix s) {
		int size = 2 * s.cardinality();
		int[] out = new int[size];
		return out;
	}




	/**
	 * Grows by doubling once and copies the old contents. The caller uses the returned array.
	 */
	private int[] ensureCapacity(int[] array, int n) {
		if (array.length < n ) {
			int[] newArray = new int[2 * array.length];
			
			System.arraycopy(array, 0, newArray, 0, array.length);
			return newArray;
		} else {
			return array;
		}	
	}


	
}
