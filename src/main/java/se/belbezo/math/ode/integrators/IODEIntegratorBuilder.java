package se.belbezo.math.ode.integrators;

/**
 * The self-bounded B lets builder subtypes return their own type from chained setters.
 */
public interface IODEIntegratorBuilder<B extends IODEIntegratorBuilder<B>> {


	/**
	 * Build the integrator with the current settings.
	 */
	IODEIntegrator build();

}
