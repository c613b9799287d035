/*
 * Contract for adaptive-step solvers: relative and absolute tolerances, step bounds and
 * refinement, non-negativity, an IEvent event function, saturation limits, and how the Jacobian
 * sparsity is described.
 */
package se.belbezo.math.ode;

import org.la4j.matrix.sparse.SparseMatrix;

public interface IVariableStepSolver extends ISolver{
	double getRelTol();
	double[] getAbsTol();
	double getInitialStep();
	double getMaxStep();
	int getRefine();
	
	void setRelTol(double relTol);
	void setAbsTol(double [] absTol);
	/**
	 * Absolute tolerance can be given per state as an array or as one scalar.
	 */
	void setAbsTol(double absTol);
	void setInitialStep(double initalStep);
	void setMaxStep(double maxStep);
	void setRefine(int refine);
	
	boolean getNormControl();
	void setNormControl(boolean normControl);
	
	void setNonNegative(boolean[] nonNegative);
	boolean[] getNonNegative();
	
	void setHaveEventFcn(boolean haveEventFcn);
	boolean getHaveEventFcn();

	void setEventFcn(IEvent event);
	
	void setStoreInitialCondition(boolean storeIC);
	void setStoreFinalValue(boolean storeFinalValue);
	
	double[] getY();
	void setMaxConsecutiveMinStep(int value);
	int getMaxConsecutiveMinStep();

	double getMinStep();
	void setMinStep(double d);
	
	void setAutoUpdateAbsTol(boolean b);
	boolean getAutoUpdateAbsTol();
	
	void setUpperSaturationLimit(double[] limit);
	double[] getUpperSaturationLimit();
	
	void setLowerSaturationLimit(double[] limit);
	double[] getLowerSaturationLimit();
	
	/**
	 * The three modes choose between no sparsity, or a pattern with or without a column grouping.
	 */
	enum ESparsityMode {DENSE, SPARSE, VERY_SPARSE};
	void setSparsityMode(ESparsityMode mode);
	void setSparsityPattern(SparseMatrix mat);
	/**
	 * The int[] has the shape Colgroup produces: one group number per column, starting at 1.
	 */
	void setGrouping(int[] grouping);

}
