/*
 * Computes the Cramér–von Mises statistic for a sample against a distribution's cdf and decides on
 * rejection by comparing it with a critical value. The constructor does the work: it sorts a copy
 * of the sample, sums squared gaps between each sorted value's cdf and its plotting position, and
 * stores the critical value for the default alpha. H() reuses that stored value, while H(alpha)
 * asks calcCriticalValue for a new one, which it interpolates from a table first in n and then in
 * alpha.
 */
package se.belbezo.math.stat.test;

import java.util.Arrays;

import se.belbezo.math.common.EcoMath;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.samp.IContinuousDistribution;
import se.belbezo.math.stat.samp.IDistribution;
import se.belbezo.math.stat.samp.dist.Bern;
import se.belbezo.math.stat.samp.dist.Norm;
import se.belbezo.math.stat.samp.dist.Triang;

/**
 * Cramer-von Mises goodness-of-fit test.
 * Works only for completely specified theoretical distributions.
 */
public class Cvmtest {
    public enum TAIL{LEFT,RIGHT,TWO};
    /**
     * Static default level, shared by all instances; only the constructor reads it, since
     * calcCriticalValue's parameter shadows it.
     */
    private static double alpha=0.05;
    private double CVstatistic; 
    private double criticalValue;
    private int n;

    /**
     * Builds W² = 1/(12n) + Σ ((2i−1)/(2n) − F(x₍ᵢ₎))² over the sorted sample, with i counted from
     * 1. The input is cloned before sorting, so the caller's order is kept. An empty array gives
     * 1.0/(12*0), an infinite statistic.
     */
    public Cvmtest(double[] xin, IDistribution dist) {                
        n = xin.length;
        double[] x=xin.clone();
        Arrays.sort(x);
        CVstatistic = 1.0/(12*n);
        for(int i=0;i<x.length;i++){
            // Plotting position for zero-based i: with n = 2 the two sorted values are compared
            // with 0.25 and 0.75.
            CVstatistic +=Math.pow(((2*(i+1.0))-1.0)/(2*n)-dist.cdf(x[i]),2.0);
        }
        criticalValue = calcCriticalValue(n,alpha);
    }    

    public double CVstatistic(){
        return CVstatistic;
    } 

    public double criticalValue(){
        return criticalValue;
    }  
    /**
     * Run the test with the default alpha level (0.05)
     * @return
     *      true = reject H0
     */
    public boolean H(){
        // Uses the value stored at construction, i.e. alpha 0.05.
        return CVstatistic>criticalValue;
    }    
    /**
     * Run the test with a defined alpha level
     * @param alpha level
     * @return
     *      true = reject H0
     */
    public boolean H(double alpha){
        // Computed for this call only; the stored field is unchanged. An alpha outside 0.01–0.2
        // gives NaN, and a comparison with NaN is false, so no rejection is reported.
        double criticalValue = calcCriticalValue(n,alpha);
        return CVstatistic>criticalValue;
    }    
    /**
     * Calculate Cramer Von Mises critical values.
     * @param n
     * @param alpha
     * @return 
     *      critical value
     */
    public double calcCriticalValue(int n,double alpha){
        // An out-of-range alpha is printed to standard output and signalled by NaN, not by an
        // exception.
        if(alpha<0.01||alpha>0.2){
            System.out.println("Alpha must be between 0.01 and 0.2: alpha = "+alpha);
            return Double.NaN;
        }else{
            double[] alphaLevels = {0.01,0.05,0.1,0.15,0.2};        
            // Rows 0–18 hold n = 2 to 20, and rows 19, 20 and 21 are the n = 30, 60 and 100
            // anchors used below. Within a row the columns run from alpha 0.2 down to 0.01, the
            // reverse of alphaLevels.
            double[][] cvtable = {  {0.138,0.149,0.162,0.175,0.186},  
                                    {0.121,0.135,0.154,0.184,0.23},
                                    {0.121,0.134,0.155,0.191,0.28},
                                    {0.121,0.137,0.16,0.199,0.3},
                                    {0.123,0.139,0.162,0.204,0.31},
                                    {0.124,0.14,0.165,0.208,0.32},
                                    {0.124,0.141,0.165,0.21,0.32},
                                    {0.125,0.142,0.167,0.212,0.32},
                                    {0.125,0.142,0.167,0.212,0.32},
                                    {0.126,0.143,0.169,0.214,0.32},
                                    {0.126,0.144,0.169,0.214,0.32},
                                    {0.126,0.144,0.169,0.214,0.33},
                                    {0.126,0.144,0.169,0.214,0.33},
                                    {0.126,0.144,0.169,0.215,0.33},
                                    {0.127,0.145,0.171,0.216,0.33},
                                    {0.127,0.145,0.171,0.217,0.33},
                                    {0.127,0.146,0.171,0.217,0.33},
                                    {0.127,0.146,0.171,0.217,0.33},
                                    {0.128,0.146,0.172,0.217,0.33},
                                    {0.128,0.146,0.172,0.218,0.33},
                                    {0.128,0.147,0.173,0.22,0.33},
                                    {0.129,0.147,0.173,0.22,0.34}
                                }; 
            // Interpolate the table row for n, then the value for alpha
            double[] table = new double[alphaLevels.length];
            // n is the local parameter, so this clamp to 2..100 leaves the caller's value alone.
            if (n==1) {
                n = 2;
            }else if (n > 100) {
                n = 100;
            }
            if (n > 1 && n < 21) {
                for (int i=0;i<alphaLevels.length;i++){
                    // Index length−i−1 reverses the row so table[i] pairs with alphaLevels[i].
                    table[i] = cvtable[n-2][alphaLevels.length-i-1];
                }
            } else if (n < 31) {
                for (int i=0;i<alphaLevels.length;i++){
                    // Blends row 18 (n = 20) and row 19 (n = 30). Example: n = 25 at alpha 0.05
                    // gives 0.5·0.217 + 0.5·0.218 = 0.2175.
                    table[i] = (cvtable[18][alphaLevels.length-i-1] * (1- (n-20)/10.0) + cvtable[19][alphaLevels.length-i-1] * ((n-20)/10.0));
                }
            } else if (n < 61) {
                for (int i=0;i<alphaLevels.length;i++){
                    // Blends the n = 30 and n = 60 rows with weight (n−30)/30.
                    table[i] = cvtable[19][alphaLevels.length-i-1] * (1- (n-30)/30.0) + cvtable[20][alphaLevels.length-i-1] * ((n-30)/30.0);
                }
            } else {
                for (int i=0;i<alphaLevels.length;i++){
                    // Blends the n = 60 and n = 100 rows; the clamped n = 100 takes row 21
                    // unchanged.
                    table[i] = cvtable[20][alphaLevels.length-i-1] * (1- (n-60)/40.0) + cvtable[21][alphaLevels.length-i-1] * ((n-60)/40.0);
                }
            }
            return EcoMath.interpolationUseEndValues(alphaLevels, table, alpha);
        }
    }     
    /** 
     * Test method
     * @param args
     * @throws se.belbezo.math.ode.SolverException
     */
    public static void main(String[] args) throws SolverException{   
        // Demo: a 100-value sample against Norm built with its no-argument constructor.
        double[] x = {-1.1877770164698,-2.20232071732344,0.986337391002023,-0.518635066344746,0.327367564080834,0.234057012847185,0.0214661388790945,-1.00394446674772,-0.947146064738541,-0.374429195029166,-1.18588621380853,-1.05590292352369,1.47247993441992,0.0557438318378432,-1.21731745370455,-0.0412271336864321,-1.12834386432023,-1.34927754310249,-0.261101623061621,0.953465445504818,0.128644430046645,0.656467513885396,-1.16781936472664,-0.46060517950615,-0.262439952838333,-1.21315206849391,-1.31943699810954,0.931217514995436,0.0112448963841337,-0.64514581569117,0.805728793112376,0.231626010780437,-0.989759671682004,1.33958570061039,0.289502034538413,1.47891705768128,1.13802801285837,-0.68413858513634,-1.29193604496594,-0.0729262762636467,-0.330598879892764,-0.8436276391548,0.497769664182782,1.48849047090348,-0.546475894767623,-0.846758163883059,-0.2463365280849,0.663024145855908,-0.85419737446898,-1.20131481533904,-0.119869428057387,-0.0652940148415865,0.485295555916544,-0.595490902619476,-0.149667743824475,-0.434751931152533,-0.0793302230234206,1.53515226612215,-0.606482859277266,-1.34736267385024,0.46938311986633,-0.903566942617776,0.0358796387294769,-0.627531219966831,0.535397954249106,0.552883517423822,-0.203690479567358,-2.05432468055661,0.13256073141728,1.59294070376602,1.01841178862471,-1.58040249930316,-0.0786619193594521,-0.681656860002363,-1.02455305742903,-1.23435347798426,0.28880701873034,-0.429303004551915,0.0558011901764726,-0.367873566740638,-0.464973367171118,0.370960583848952,0.728282931551495,2.1121601697715,-1.35729774309675,-1.02261014433421,1.03783419871876,-0.389799548476831,-1.38126562401984,0.315542632772365,1.55324256851535,0.707893884632476,1.95738475514751,0.504542353592166,1.8645290204853,-0.339811777414964,-1.13977940231323,-0.211123483380258,1.1902449362512,-1.11620875778561};
        Cvmtest ks = new Cvmtest(x,new Norm());
        System.out.println("H="+ks.H());
        System.out.println("Statistic="+ks.CVstatistic()+"");
        System.out.println("");
        
        // The triangular distribution gets its parameters from its own mle on the data, written
        // back one at a time through setPar.
        IContinuousDistribution dist = new Triang();
        double[] data = {3,4.5,5,6,6.5,8,9.5,10};
        double[] distMLE = dist.mle(data);
        for (int i=0;i<distMLE.length;i++){
            System.out.print(" "+distMLE[i]);
            dist.setPar(distMLE[i],i);
        }
        System.out.println("");
        ks = new Cvmtest(data,dist);
        System.out.println("H="+ks.H());
        System.out.println("Statistic="+ks.CVstatistic()+"");
        System.out.println("");
        System.out.println("Bernouilli");        
        // 0/1 data against Bern(0.579), with alpha given explicitly.
        double[] indata = {1,1,1,1,1,1,1,0,0,0,1,0,0,0,0,0,1,1,1,1};
        ks = new Cvmtest(indata,new Bern(0.579));
        System.out.println("H="+ks.H(0.05));
        System.out.println("Statistic="+ks.CVstatistic()+" ");
    }       
}
