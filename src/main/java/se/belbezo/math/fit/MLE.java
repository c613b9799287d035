/*
 * Fits a distribution's parameters by maximum likelihood and scores a fitted distribution with
 * information criteria. The fit overloads chain defaults as in LSq, but the five-argument version
 * passes both bounds to Fminsearch and throws on failure. Llf_pdf is the objective: it writes each
 * trial point into the caller's distribution and returns the negative log-likelihood of the data.
 * SIC, AIC and HQIC share logLikelihood and differ only in how they penalise the parameter count.
 */
package se.belbezo.math.fit;

import java.util.Arrays;

import se.belbezo.math.ode.SolverException;
import se.belbezo.math.optim.AbstractFun;
import se.belbezo.math.optim.Fminsearch;
import se.belbezo.math.stat.samp.IDistribution;
import se.belbezo.math.stat.samp.dist.Norm;

/**
 * Function to perform fit by maximum likelihood estimation (MLE)
 */
public class MLE
{

    public static double[] fit( IDistribution dist, double[] data ) throws SolverException
    {
        Object[] pars = dist.getPars();
        double[] start = new double[ pars.length ];
        for( int i = 0; i < start.length; i++ )
        {
            // Each current parameter must be a Double, or the cast throws.
            start[i] = ( Double )pars[i];
        }
        return fit( dist, data, start );
    }

    public static double[] fit( IDistribution dist, double[] data, double[] start ) throws SolverException
    {
        double[] lb = new double[ start.length ];
        Arrays.fill( lb, Double.NEGATIVE_INFINITY );
        return fit( dist, data, start, lb );
    }

    public static double[] fit( IDistribution dist, double[] data, double[] start, double[] lb ) throws SolverException
    {
        double[] ub = new double[ start.length ];
        Arrays.fill( ub, Double.POSITIVE_INFINITY );
        return fit( dist, data, start, lb, ub );
    }

    public static double[] fit( IDistribution dist, double[] data, double[] start, double[] lb, double[] ub ) throws SolverException
    {
        Fminsearch search = new Fminsearch( new Llf_pdf( dist, data ), start, lb, ub );
        // Unlike in LSq, any status other than 1 throws, with the solver message and the last
        // point appended.
        if( search.solve() == 1 )
        {
            return search.getX();
        }
        else
        {
            throw new SolverException( search.getMessage() + "\n" + Arrays.toString( search.getX() ) );
        }
    }

    private static class Llf_pdf extends AbstractFun
    {

        IDistribution dist;
        double[] data;

        public Llf_pdf( IDistribution dist, double[] data )
        {
            this.dist = dist;
            this.data = data;
        }

        @Override
        public double feval( double[] params )
        {
            // Invalid parameters score positive infinity and are not written into the
            // distribution.
            if( !dist.isValidPars( params ) )
            {
                return Double.POSITIVE_INFINITY;
            }
            for( int i = 0; i < params.length; i++ )//set parameters
            {
                dist.setPar( params[i], i );
            }

            double[] pdfVals;
            pdfVals = dist.pdf( data );
            for( int i = 0; i < pdfVals.length; i++ )
            {
                // Any infinite, NaN or negative density aborts with NaN after printing a notice. A
                // density of exactly zero passes this check and makes the score positive infinity
                // through log(0).
                if( Double.isInfinite( pdfVals[i] ) )
                {
                    System.out.println( "The PDF function returned infinite values." );
                    return Double.NaN;
                }
                else if( Double.isNaN( pdfVals[i] ) )
                {
                    System.out.println( "The PDF function returned NaN values." );
                    return Double.NaN;
                }
                else if( pdfVals[i] < 0 )
                {
                    System.out.println( "The PDF function returned negative values." );
                    return Double.NaN;
                }
            }
            double nll = 0;
            for( int i = 0; i < pdfVals.length; i++ )
            {
                nll += Math.log( pdfVals[i] );
            }
            // The sum is negated so that minimising finds the likelihood maximum; for example,
            // densities {0.5, 0.25} give -(ln 0.5 + ln 0.25) ≈ 2.079.
            return -nll;
        }
    }

    /**
     * Schwartz Information Criterion
     *
     * @param dist a distribution with ML-params
     * @param data the data that maximumL params fits to
     * @return SIC
     */
    public static double SIC( IDistribution dist, double[] data )
    {
        // The penalty is k ln n; with n = 15 and k = 2 it is 2 × 2.708 ≈ 5.42.
        double logLmax = logLikelihood( dist.pdf( data ) );
        int k = dist.nPar();
        double n = data.length;
        return k * Math.log( n ) - 2 * logLmax;
    }

    private static double logLikelihood( double[] pdfVals )
    {
        // The log densities are summed with no checks: a zero density makes the result negative
        // infinity, and a negative one makes it NaN.
        double sum = 0;
        for( int i = 0; i < pdfVals.length; i++ )
        {
            sum += Math.log( pdfVals[i] );
        }
        return sum;
    }

    /**
     * Akaike Information Criterion
     *
     * @param dist a distribution with ML-params
     * @param data the data that maximumL params fits to
     * @return AIC
     */
    public static double AIC( IDistribution dist, double[] data )
    {
        double logLmax = logLikelihood( dist.pdf( data ) );
        int k = dist.nPar();
        double n = data.length;
        // The penalty 2nk/(n−k−1) equals 2k + 2k(k+1)/(n−k−1), the small-sample corrected form.
        // With n = 15 and k = 2 it gives 60/12 = 5, and n = k + 1 divides by zero.
        return 2 * n / ( n - k - 1 ) * k - 2 * logLmax;
    }

    /**
     * HQ Information Criterion
     *
     * @param dist a distribution with ML-params
     * @param data the data that maximumL params fits to
     * @return HQC
     */
    public static double HQIC( IDistribution dist, double[] data )
    {
        double logLmax = logLikelihood( dist.pdf( data ) );
        int k = dist.nPar();
        double n = data.length;
        // The penalty is 2k ln ln n; with n = 15 and k = 2 it gives 4 × ln 2.708 ≈ 3.98, and n = 1
        // makes ln ln n negative infinity.
        return 2 * Math.log( Math.log( n ) ) * k - 2 * logLmax;
    }

    /**
     * Fits a normal with Norm.mle and prints the three criteria for that fit.
     */
    public static void main( String[] args )
    {
        double[] data = new double[] {0.1, 0.2, 0.3, 3, 4, 5, -12, 0.1, 0.2, 0.11, 0.66, 0.88, 121, 0.1, 11};
        double[] parsNORM = new Norm().mle( data );


        for( int i = 0; i < parsNORM.length; i++ )
        {
            System.out.println( "  Vs. " + parsNORM[i] );
        }

        Norm norm = new Norm( parsNORM );
        System.out.println( "SIC " + SIC( norm, data ) );
        System.out.println( "AIC " + AIC( norm, data ) );
        System.out.println( "HQIC " + HQIC( norm, data ) );

    }
}
