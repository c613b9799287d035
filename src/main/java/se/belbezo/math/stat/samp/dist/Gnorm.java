/*
 * Generalized normal distribution parameterized so that mu is the mean and sigma the standard
 * deviation, with the shape beta setting how heavy the tails are. pdf and cdf share a scale
 * constant c0 built from gamma functions of beta. inv inverts cdf numerically with damped Newton
 * steps that call the scalar pdf and cdf, starting from a normal quantile with the same mean and
 * variance. Moments are closed forms in the parameters, and both fitting methods call MoM.fit from
 * a start point built from the sample mean and standard deviation.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.fit.MoM;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;
import se.belbezo.math.stat.samp.DistUtil;

/**
 * Generalized normal distribution.
 */
public class Gnorm extends AbstractContinuousDistribution {
    /**
     * Positions of mu, sigma and beta in the parameter array, in the same order as the parameter
     * metadata below.
     */
    private final static int PARAM_MU = 0;
    private final static int PARAM_SIGMA = 1;
    private final static int PARAM_BETA = 2;
    private final static double DEFAULT_MU = 0.0;
    private final static double DEFAULT_SIGMA = 1.0;
    private final static double DEFAULT_BETA = 5.0;

    /**
     * One metadata instance is shared by every Gnorm object through getMetadata.
     */
    private static final FunctionDistributionMetadata metadata = new GnormMetadata();

    public static class GnormMetadata extends FunctionDistributionMetadata {
		public static final String KEY = "gnorm";

        public GnormMetadata() {
        	// Registers the key, one alias, a display name, a description and three parameters,
        	// with a strictly positive bound on sigma and on beta.
        	super(
        			KEY,
        			new String[]{"generalizednormal"},
        			"Generalized normal",
        			"specifies a Generalized normal distribution with location parameter mu, " +
                    "scale parameter sigma and shape parameter k.",
                    new FunctionParameterMetadata("mu", "Location", new Double(DEFAULT_MU), "The location parameter"),
                    new FunctionParameterMetadata("sigma", "Scale", new Double(DEFAULT_SIGMA), "The scale parameter", new BoundaryConditions("0<x")),
                    new FunctionParameterMetadata("beta", "Shape", new Double(DEFAULT_BETA), "The shape parameter", new BoundaryConditions("0<x"))
        	);
            setInformation(
                "<br>"
        	);        	   
        }

        /**
         * Validate values, throws IllegalArgumentException if something fails
         * @param parameterValues array of parameters values
         * @throws IllegalArgumentException in case of errors
         */
        public void test(Object... parameterValues) throws IllegalArgumentException {
        	super.test(parameterValues);
        }        
    }

    public Gnorm(double mu, double sigma, double beta) {
        super(new Object[]{mu, sigma, beta});
    }

    public Gnorm() {
        super();
    }

    /**
     * Reads the first three entries as mu, sigma and beta; a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    public Gnorm(double[] par) {
        this(par[0], par[1], par[2]);
    }

    @Override
    public FunctionDistributionMetadata getMetadata() {
        return metadata;
    }

    @Override
    public double[] pdf(final double[] x) {
        double y[] = new double[x.length];
        final double mu = getDouble(PARAM_MU);
        final double sigma = getDouble(PARAM_SIGMA);
        final double beta = getDouble(PARAM_BETA);

        // c0 makes the variance equal sigma squared: the usual scale is alpha = sigma/c0, and
        // alpha²·Γ(3/β)/Γ(1/β) then reduces to sigma². For beta=2, c0 = sqrt(Γ(1.5)/Γ(0.5)) =
        // sqrt(0.5) ≈ 0.707.
        final double c0 = Math.sqrt(DistUtil.gamma_cody(3/beta)/DistUtil.gamma_cody(1/beta));
        // c1/sigma is the normalizing constant β/(2·alpha·Γ(1/β)) with alpha = sigma/c0; for
        // beta=2 and sigma=1 it gives 2·0.707/(2·1.772) ≈ 0.399, the standard normal peak.
        final double c1 = beta*c0/(2*DistUtil.gamma_cody(1/beta));
        for (int i=0;i<y.length;i++) {
            y[i]=c1/sigma*Math.exp(-Math.pow(Math.abs((c0/sigma)*(x[i]-mu)),beta));
        }
        return y;
    }

    @Override
    public double[] cdf(final double[] x) {
        double p[] = new double[x.length];
        final double mu = getDouble(PARAM_MU);
        final double sigma = getDouble(PARAM_SIGMA);
        final double beta = getDouble(PARAM_BETA);
        final double c0 = Math.sqrt(DistUtil.gamma_cody(3/beta)/DistUtil.gamma_cody(1/beta));
        final double c1 = beta*c0/(2*DistUtil.gamma_cody(1/beta));
        for (int i = 0; i < x.length; i++) {
            double z = (x[i]-mu)/sigma;
            // The mass between mu and x is half the incomplete gamma value of |c0·z|^beta with
            // shape 1/beta. signum adds it above 0.5 when x>mu, subtracts it when x<mu, and gives
            // 0.5 when x equals mu.
            p[i] = 0.5 + Math.signum(z)*DistUtil.gammainc(Math.pow(Math.abs(c0*z), beta), 1/beta, 1.0) / 2;
        }
        return p;
    }

    @Override
    public double[] inv(final double[] p) {
        double x[] = new double[p.length];
        final double mu = getDouble(PARAM_MU);
        final double sigma = getDouble(PARAM_SIGMA);

        final double beta = getDouble(PARAM_BETA);
        // Start solution from normal dist.
        Norm norm = new Norm(mu,sigma);
        // Solve F(q)=p with damped Newton iterations
        final int maxiter = 500;
        // Relative step tolerance ulp(1)^(3/4) = 2^-39, about 1.8e-12.
        final double reltol = Math.pow(Math.ulp(1.0),3.0/4.0);
        for (int i = 0; i < x.length; i++) {
            // Only p strictly inside (0,1) goes to the solver; 0 and 1 map to infinite quantiles,
            // and anything else, NaN included, gives NaN.
            if (0.0<p[i] && p[i]<1.0) {
                double q = norm.inv(p[i]);
                double F= cdf(q);
                double dF = F-p[i];
                begin:
                for (int iter=0;iter<maxiter;iter++) {
                    double f = pdf(q);
                    // Newton step: the cdf residual divided by the density at q.
                    double h = dF/f;
                    double qNew = q-h;
                    // The step must be small relative to q; at q=0 only a zero step passes, which
                    // happens when the residual is already zero, e.g. p=0.5 with mu=0.
                    boolean done=Math.abs(h)<=(reltol*Math.abs(q));
                    if (done) {
                        q=qNew;
                        break begin;
                    }
                    double dFold=dF;
                    // Damping: while the new residual is larger than the old one, the step is
                    // halved toward q, at most 25 times; after that the last point is accepted
                    // even if it is still worse.
                    for (int j=0;j<25;j++) {
                        F = cdf(qNew);
                        dF = F-p[i];
                        boolean worse=Math.abs(dF)>Math.abs(dFold) && !done;
                        if (!worse)break;
                        qNew = (q+qNew)/2.0;
                    }
                    // If all 500 iterations pass without meeting the tolerance, the last iterate
                    // is returned.
                    q=qNew;
                }
                x[i]=q;
            } else if (p[i]==1.0) {
                x[i]=Double.POSITIVE_INFINITY;
            } else if (p[i]==0.0) {
                x[i]=Double.NEGATIVE_INFINITY;
            } else {
                x[i]=Double.NaN;
            }
        }
        return x;
    }

    public double mean() {
        // The density is symmetric about mu, so mu is both mean and mode.
        return getDouble(PARAM_MU);
    }

    @Override
    public double var() {
        // Equals sigma squared because of the c0 scaling in pdf.
        return Math.pow(getDouble(PARAM_SIGMA),2.0);
    }

    public double skew() {
        return 0.0;
    }

    @Override
    public double kurt() {
        double beta = getDouble(PARAM_BETA);
        // Plain kurtosis Γ(5/β)·Γ(1/β)/Γ(3/β)², not the excess: beta=2 gives 3 as for a normal,
        // beta=1 gives Γ(5)·Γ(1)/Γ(3)² = 24/4 = 6.
        return DistUtil.gamma_cody(5/beta)*DistUtil.gamma_cody(1/beta)/Math.pow(DistUtil.gamma_cody(3/beta),2.0);
    }

    @Override
    public double mode() {
        return getDouble(PARAM_MU);
    }

    @Override
    public double[] mle(final double[] x) throws SolverException {
        // Lower bounds keep sigma and beta non-negative and leave mu free.
        double[] lb = new double[]{Double.NEGATIVE_INFINITY,0,0};
        double meanx = Descriptive.mean(x);
        double stdx=Descriptive.std(x);
        // Start point: sample mean, 6/π times the sample standard deviation (a std of 1 gives
        // about 1.91), and beta at its default of 5.
        double[] start = new double[]{meanx, stdx/Math.PI*6.0, DEFAULT_BETA};
        return MoM.fit( this, x, start, lb );
    }

    @Override
    public double[] mom( final double[] x ) throws SolverException {
        double[] lb = new double[]{Double.NEGATIVE_INFINITY,0,0};
        double meanx = Descriptive.mean(x);
        double stdx=Descriptive.std(x);
        double[] start = new double[]{meanx, stdx/Math.PI*6.0, DEFAULT_BETA};
        return MoM.fit( this, x, start, lb );
    }


    /**
     * Fits default-constructed parameters to a four-point sample and prints mu, sigma and beta.
     */
    public static void main( String[] args ) throws SolverException {
        Gnorm d = new Gnorm();
        double[] x = {0.1, 0.3, 0.6, 0.7};
        double[] par = d.mle(x);
        System.out.println(" ["+par[PARAM_MU]+","+par[PARAM_SIGMA]+","+par[PARAM_BETA]+"]");
    }

}
