/*
 * Fits a distribution's parameters by least squares between its CDF and the sample's empirical
 * CDF. Each shorter fit overload fills in one default and delegates to the next: start values come
 * from the distribution's current parameters, lower bounds default to negative infinity, and upper
 * bounds to positive infinity. The five-argument version minimises CDFQuantileDiff with
 * Fminsearch. It returns the solution, or null when the search reports anything other than 1 or
 * throws. Each evaluation writes its trial parameters into the caller's distribution, so fitting
 * changes that object.
 */
package se.belbezo.math.fit;

import java.util.Arrays;

import se.belbezo.math.ode.SolverException;
import se.belbezo.math.optim.AbstractFun;
import se.belbezo.math.optim.Fminsearch;
import se.belbezo.math.stat.samp.Ecdf;
import se.belbezo.math.stat.samp.IDistribution;
import se.belbezo.math.stat.samp.dist.Norm;

/**
 * Function to perform fit by least square regression (LSQ)
 */
public class LSq
{

    public static double[] fit( IDistribution dist, double[] data )
    {
        Object[] pars = dist.getPars();
        double[] start = new double[ pars.length ];
        for( int i = 0; i < start.length; i++ )
        {
            // Each current parameter must be a Double, or this cast throws ClassCastException.
            start[i] = ( Double )pars[i];
        }
        return fit( dist, data, start );
    }

    public static double[] fit( IDistribution dist, double[] data, double[] start )
    {
        double[] lb = new double[ start.length ];
        Arrays.fill( lb, Double.NEGATIVE_INFINITY );
        return fit( dist, data, start, lb );
    }

    public static double[] fit( IDistribution dist, double[] data, double[] start, double[] lb )
    {
        double[] ub = new double[ start.length ];
        Arrays.fill( ub, Double.POSITIVE_INFINITY );
        return fit( dist, data, start, lb, ub );
    }

    public static double[] fit( IDistribution dist, double[] data, double[] start, double[] lb, double[] ub )
    {
        Fminsearch search = new Fminsearch( new CDFQuantileDiff( dist, data ), start );	//lb and ub are not passed on
        try
        {
            // Only a status of 1 counts as success; any other status yields null rather than an
            // exception, so callers must check for null.
            if( search.solve() == 1 )
            {
                return search.getX();
            }
            else
            {
                return null;
            }
        }
        catch( SolverException e )
        {
            // The exception is printed and swallowed, so to the caller a solver error looks the
            // same as a failed search.
            e.printStackTrace();
            return null;
        }
    }

    private static class CDFQuantileDiff extends AbstractFun
    {

        IDistribution dist;
        double[] X;
        double[] F;

        public CDFQuantileDiff( IDistribution dist, double[] data )
        {
            this.dist = dist;
            // Ecdf.cdf returns the probabilities in row 0 and the matching sample points in row 1.
            double[][] tmp = Ecdf.cdf( data );
            F = tmp[0];
            X = tmp[1];
        }

        @Override
        public double feval( double[] params )
        {
            // Invalid parameters score positive infinity, worse than any finite score, and are not
            // written into the distribution.
            if( !dist.isValidPars( params ) )
            {
                return Double.POSITIVE_INFINITY;
            }
            for( int i = 0; i < params.length; i++ )//set parameters
            {
                dist.setPar( params[i], i );
            }

            // Example: model CDF values {0.2, 0.6} against empirical values {0.25, 0.5} give
            // 0.0025 + 0.01 = 0.0125.
            double[] cdfVals = dist.cdf( X );
            double sumsq = 0.0;
            for( int i = 0; i < cdfVals.length; i++ )
            {
                sumsq += Math.pow( cdfVals[i] - F[i], 2 );
            }
            return sumsq;
        }
    }

    public static void main( String[] args )
    {
        double[] data = new double[] {0.1, 0.2, 0.3, 3, 4, 5, -12};
        double[] start = new double[]
                {
                0, 1
        };
        double[] lb = new double[]
                {
                Double.NEGATIVE_INFINITY, Math.ulp( 1.0 )
        };
        double[] ub = new double[]
                {
                Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY
        };

        double[] parsCUSTOM = fit( new Norm(), data, start, lb, ub );
        double[] parsNORM = new Norm().mle( data );


        for( int i = 0; i < parsNORM.length; i++ )
        {
            System.out.println( " " + parsCUSTOM[i] + " Vs. " + parsNORM[i] );
        }
    }
}
