/*
 * Holds double constants that subclasses and classes in this package read through protected static
 * fields.
 */
package se.belbezo.math.common;

/**
 * Definition of static constants
 */
public class Constants
{
    protected static final double MACHEP = 1.11022302462515654042E-16;
    protected static final double MAXLOG = 709.782712893384;
    protected static final double MINLOG = -745.1332191019412;
    protected static final double MAXGAM = 171.624376956302725;
    protected static final double SQTPI = 2.50662827463100050242E0;
    protected static final double SQRTH = 7.07106781186547524401E-1;
    protected static final double LOGPI = 1.14472988584940017414;
    protected static final double big = 4.503599627370496e15;
    protected static final double biginv = 2.22044604925031308085e-16;
    
    /**
     * Protected, so the class is created only by subclasses or code in this package; the constants
     * themselves are read statically.
     */
    protected Constants() 
    {
    }
}
