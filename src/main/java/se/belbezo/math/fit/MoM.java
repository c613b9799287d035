/*
 * Fits a distribution's parameters by matching up to four of its moments to the sample's. The fit
 * overloads chain defaults as in MLE and pass both bounds to Fminsearch, throwing SolverException
 * on any status other than 1. MomComp computes the sample moments once. Each evaluation then
 * writes the trial point into the caller's distribution and returns the Euclidean distance between
 * the model moments and the sample moments.
 */
package se.belbezo.math.fit;

import java.util.Arrays;

import se.belbezo.math.ode.SolverException;
import se.belbezo.math.optim.AbstractFun;
import se.belbezo.math.optim.Fminsearch;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.IDistribution;

/**
 * Function to perform fit by moment matching (MoM)
 */
public class MoM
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
        Fminsearch search = new Fminsearch( new MomComp( dist, data ), start, lb, ub );
        if( search.solve() == 1 )
        {
            return search.getX();
        }
        else
        {
            throw new SolverException( search.getMessage() );
        }
    }

    private static class MomComp extends AbstractFun
    {

        IDistribution dist;
        double mean;
        double variance;
        double skewness;
        double kurtosis;

        public MomComp( IDistribution dist, double[] data )
        {
            this.dist = dist;
            // The cases fall through, so nPar = k computes the first k moments, from kurtosis down
            // to mean. Above four nothing is computed, and any field not reached keeps 0.0.
            switch( dist.nPar() )
            {
                case 4:
                    kurtosis = Descriptive.kurt( data );
                case 3:
                    skewness = Descriptive.skew( data );
                case 2:
                    variance = Descriptive.var( data );
                case 1:
                    mean = Descriptive.mean( data );
                default:
                    break;
            }
        }

        @Override
        public double feval( double[] params )
        {
            // Invalid parameters score positive infinity and are not applied.
            if( !dist.isValidPars( params ) )
            {
                return Double.POSITIVE_INFINITY;
            }
            int npars = params.length;
            for( int i = 0; i < npars; i++ )//set parameters
            {
                dist.setPar( params[i], i );
            }

            double val = 0.0;
            // This switches on params.length rather than nPar, with the same fall-through. For two
            // parameters val is the sum of the squared variance and mean differences; differences
            // of 0.3 and 0.4 give sqrt(0.09 + 0.16) = 0.5.
            switch( npars )
            {
                case 4:
                    val += Math.pow( dist.kurt() - kurtosis, 2 );
                case 3:
                    val += Math.pow( dist.skew() - skewness, 2 );
                case 2:
                    val += Math.pow( dist.var() - variance, 2 );
                case 1:
                    val += Math.pow( dist.mean() - mean, 2 );
                default:
                    break;
            }

            return Math.sqrt( val );
        }
    }

    public static void main( String[] args )
    {
    }
}
