/*
 * Describes the constant "iteration", the current simulation iteration, with no parameter
 * descriptors passed to FunctionMetadata.
 */
package se.belbezo.math.common.functions;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;

public class IterationMetadata extends FunctionMetadata {

	public IterationMetadata() {
		super("iteration", "iteration", EFunctionType.CONSTANT, // NOSONAR
				"The current simulation iteration.");
	}

}
