/*
 * Runs a one- or two-sided Kolmogorov–Smirnov goodness-of-fit test of a sample against a given
 * distribution. The constructor does everything: it takes the empirical cdf from Ecdf.cdf,
 * evaluates the null cdf at the same points, keeps the largest gap in the chosen direction,
 * derives a p-value, and stores the critical value for alpha 0.05. H compares a level with that
 * p-value, while H2 compares the statistic with a critical value from calcCriticalValue, which
 * reads a table for n up to 20 and a closed form above that. toeplitz builds the matrix for the
 * two-sided exact p-value.
 */
package se.belbezo.math.stat.test;

import Jama.Matrix;

import se.belbezo.math.common.EcoMath;
import se.belbezo.math.common.Gamma;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.DistUtil;
import se.belbezo.math.stat.samp.Ecdf;
import se.belbezo.math.stat.samp.IContinuousDistribution;
import se.belbezo.math.stat.samp.IDistribution;
import se.belbezo.math.stat.samp.dist.Bern;
import se.belbezo.math.stat.samp.dist.Norm;
import se.belbezo.math.stat.samp.dist.Triang;

/**
 * Kolmogorov-Smirnov goodness-of-fit test.
 * Works only for completely specified theoretical distributions.
 */
public class Kstest {
    public enum TAIL{LEFT,RIGHT,TWO};
    private static double alpha=0.05;
    /**
     * 2 for two-sided, 1 for either one-sided tail; H2(double) uses it to pick the critical-value
     * tail.
     */
    private double alpha1;
    private double pValue; 
    private double KSstatistic; 
    private double criticalValue;
    private int n;

    public Kstest(double[] x, IDistribution dist) {          
        this(x,dist, TAIL.TWO);
    }

    public Kstest(double[] xin, IDistribution dist, TAIL tail) {  
        n = xin.length;
        // output[0] is the empirical cdf and output[1] the points; the loops read indices up to n,
        // so each array needs at least n + 1 entries, and nullCDF[0] is never read.
        double[][] output = Ecdf.cdf(xin);
        double[] sampleCDF = output[0];
        double[] nullCDF = dist.cdf(output[1]);
        KSstatistic = 0.0;
        switch(tail){
            // Gaps are taken on both sides of each step, at i and i+1, because the empirical cdf
            // jumps there; starting from 0 keeps the statistic non-negative.
            case LEFT:
                for(int i=0;i<n;i++){
                   double delta1 = nullCDF[i+1]-sampleCDF[i];
                   double delta2 = nullCDF[i+1]-sampleCDF[i+1];
                   KSstatistic = Math.max(KSstatistic, Math.max(delta1, delta2));
                }
                alpha1 =1;
                break;
            case RIGHT:
                for(int i=0;i<n;i++){
                   double delta1 = sampleCDF[i]-nullCDF[i+1];
                   double delta2 = sampleCDF[i+1]-nullCDF[i+1];                   
                   KSstatistic = Math.max(KSstatistic, Math.max(delta1, delta2));
                }
                alpha1 =1;
                break;
            case TWO:
                for(int i=0;i<n;i++){
                   double delta1 = sampleCDF[i]-nullCDF[i+1];
                   double delta2 = sampleCDF[i+1]-nullCDF[i+1];                
                   KSstatistic = Math.max(KSstatistic, Math.max(Math.abs(delta1), Math.abs(delta2)));
                }
                alpha1 =2;
                break;   
        }
        pValue=0;
        if(tail==TAIL.TWO){
            // s = nD²; it picks between the asymptotic branch and the exact matrix branch, the
            // lower threshold applying only when n > 99.
            double s = (n*KSstatistic*KSstatistic);
            if(s>7.24||(s>3.76&&n>99)){
                // Asymptotic approximation for large statistics
                pValue = 2*Math.exp(-(2.000071+.331/Math.sqrt(n)+1.409/n)* s);
            }else{   
                // Exact distribution through a scaled matrix power
                int k = (int) Math.ceil(KSstatistic*n);
                // k = ⌈nD⌉ and h = k − nD lies in [0, 1); m = 2k − 1 is the matrix order. Example:
                // n = 10, D = 0.25 gives nD = 2.5, k = 3, h = 0.5, m = 5.
                double h = k-KSstatistic*n;
                int m = 2*k-1;
                double Tkk=0.0;
                double lmax;
                if(m>1){
                    double[] c = new double[m];
                    double[] r = new double[m];
                    for(int i=0;i<m;i++){
                        // Gamma(i+2) = (i+1)!, so the first column is 1/1!, 1/2!, 1/3!, …
                        c[i]=1.0/Gamma.gamma(i+2);
                    }
                    r[0]=1.0;
                    // r[1] exists because m > 1 and m is odd, so m ≥ 3 here; the rest of the first
                    // row stays 0.
                    r[1]=1.0;
                    double[][] T=toeplitz(c,r);
                    for(int i=0;i<m;i++){
                        // Each first-column entry loses h^(i+1)/(i+1)!, and the same value goes
                        // into the last row in reverse, so the first pass also sets the
                        // bottom-right corner.
                        T[i][0] -=Math.pow(h, i+1)/Gamma.gamma(i+2);
                        T[m-1][m-1-i]=T[i][0];
                    }
                    // Must come after the loop, because it overwrites the bottom-left corner the
                    // loop wrote; the max(0, 2h−1) term adds only when h > 0.5.
                    T[m-1][0]=(1-2*Math.pow(h, m)+Math.pow(Math.max(0, 2*h-1), m))/Gamma.gamma(m+1);
                    Matrix MT = new Matrix(T);
                    double[] eig = MT.eig().getRealEigenvalues();
                    lmax = Descriptive.max(eig);
                    // Dividing by lmax keeps repeated products in range; n·log(lmax) is added back
                    // in log space below, so the p-value is unchanged.
                    MT.timesEquals(1.0/lmax);
                    Matrix MTtmp=(Matrix)MT.clone();
                    // Starting from T/lmax, n−1 more products give (T/lmax)^n, at a cost of n−1
                    // multiplications of m×m matrices.
                    for(int i=1;i<n;i++){
                        MT = MT.times(MTtmp);
                    }
                    // k−1 is the centre index of a matrix of order 2k−1.
                    Tkk = MT.get(k-1, k-1);
                }else{                    
                    // With m = 1 the matrix is the single corner value, used directly with lmax =
                    // 1 so the log term below drops out.
                    double T=(1.0-2*Math.pow(h, m)+Math.pow(Math.max(0, 2*h-1), m))/Gamma.gamma(m+1);
                    Tkk=T;
                    lmax = 1.0;
                }       
                // p = 1 − n!·lmax^n/n^n · Tkk; the n!/n^n factor is built from logs so n! never
                // has to be formed.
                pValue = 1.0 -Math.exp(DistUtil.lgammafn( n + 1 ) + n*Math.log(lmax) - n*Math.log(n))*Tkk;            
            }
        }else{
            // One-sided p-value with t = nD: sums, for k from ⌈t⌉ to n,
            // t·C(n,k)·(k−t)^k·(t+n−k)^(n−k−1)/n^n, each term taken in log space and
            // exponentiated. When t is a positive whole number the first term holds log(0) and
            // adds 0.
            double t=n*KSstatistic;
            for(int k=(int) Math.ceil(t);k<=n;k++){
                pValue += Math.exp( Math.log(t) - n*Math.log(n) + DistUtil.lgammafn(n+1) 
                            - DistUtil.lgammafn(k+1) - DistUtil.lgammafn(n-k+1) + k*Math.log(k-t)
                            + (n-k-1)*Math.log(t+n-k));
            }
        }
        // Uses the static default alpha; for LEFT and RIGHT the tail is passed on, and only TWO
        // halves it.
        criticalValue = calcCriticalValue(n,alpha,tail);
                
    }
    /**
     * Builds a square Toeplitz matrix with first column c and first row r.
     */
    private static double [][] toeplitz(double[] c,double[] r){
        // Size comes from c, so r must be at least as long. Entries on and above the diagonal come
        // from r and those below from c, so r[0] fills the diagonal and c[0] is never read. With c
        // = {1,2,3,4,5} and r = {1,6,7,8,9}, row two is 2 1 6 7 8.
        int n = c.length;
        double[][] t = new double[n][n];
        for (int i=0;i<n;i++){
            for(int j=0;j<n;j++){
                if(i<=j){
                    t[i][j]=r[j-i];
                }else{
                    t[i][j]=c[i-j];
                }
            }
        }
        return t;
    }

    public double pValue(){
        return pValue;
    } 

    public double KSstatistic(){
        return KSstatistic;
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
        // Delegates with the static default of 0.05.
        return H(alpha);
    }    
    /**
     * Run the test with a defined alpha level
     * @param alpha level
     * @return
     *      true = reject H0
     */
    public boolean H(double alpha){
        // Rejects only when the level is strictly above the p-value.
        return alpha>pValue;
    }
    /**
     * Alternate method to perform Kolmogorov_Smirnov test. In this method the 
     * test statistics are compared to the critical values calculated. This is
     * only approximate, not exact.
     * @return
     *     true = reject H0
     */    
    public boolean H2(){        
        return KSstatistic>criticalValue;
    }
    /**
     * Alternate method to perform Kolmogorov_Smirnov test. In this method the 
     * test statistics are compared to the critical values calculated. This is
     * only approximate, not exact.
     * @param alpha
     * @return
     *     true = reject H0
     */    
    public boolean H2(double alpha){  
        // Both one-sided tails map to TAIL.LEFT, since calcCriticalValue treats only TWO
        // differently. A NaN critical value makes the comparison false, so H2 does not reject.
        double criticalValue = calcCriticalValue(n,alpha, alpha1==2 ? TAIL.TWO : TAIL.LEFT);
        return KSstatistic>criticalValue;
    }
    /**
     * Calculate the critical value (two sided)
     * @param n
     * @param alpha
     * @return
     *     critical value (KS statistics)
     */
    public double calcCriticalValue(int n,double alpha){
        return calcCriticalValue(n,alpha, TAIL.TWO);
    }
    /**
     * Calculate Kolmogorov critical values.
     * @param n
     * @param alphaValue
     * @param tail
     * @return 
     *     critical value (KS statistics)
     */
    public double calcCriticalValue(int n,double alphaValue,TAIL tail){
        double[] alphaLevels = {0.005,0.01,0.025,0.05,0.1};
        double alpha=alphaValue;
        if(tail==TAIL.TWO){
            // Halved before the range check, so a two-sided call accepts 0.01 to 0.2 and a
            // one-sided call 0.005 to 0.1.
            alpha/=2.0;
        }
        if(alpha<0.005||alpha>0.1){
            System.out.println("Alpha must be between 0.005 and 0.1: alpha = "+alpha);
            return Double.NaN;
        }
        // Row n−1 holds sample size n and columns follow alphaLevels; n = 5 two-sided at 0.05
        // (alpha 0.025) reads row 4, column 2, 0.56328. An n of 0 or less indexes a negative row
        // and throws ArrayIndexOutOfBoundsException.
        if(n<=20){
            double[][] cvtable = { {0.99500, 0.99000, 0.97500, 0.95000, 0.90000},
                                   {0.92929, 0.90000, 0.84189, 0.77639, 0.68377},
                                   {0.82900, 0.78456, 0.70760, 0.63604, 0.56481},
                                   {0.73424, 0.68887, 0.62394, 0.56522, 0.49265},
                                   {0.66853, 0.62718, 0.56328, 0.50945, 0.44698},
                                   {0.61661, 0.57741, 0.51926, 0.46799, 0.41037},
                                   {0.57581, 0.53844, 0.48342, 0.43607, 0.38148},
                                   {0.54179, 0.50654, 0.45427, 0.40962, 0.35831},
                                   {0.51332, 0.47960, 0.43001, 0.38746, 0.33910},
                                   {0.48893, 0.45662, 0.40925, 0.36866, 0.32260},
                                   {0.46770, 0.43670, 0.39122, 0.35242, 0.30829},
                                   {0.44905, 0.41918, 0.37543, 0.33815, 0.29577},
                                   {0.43247, 0.40362, 0.36143, 0.32549, 0.28470},
                                   {0.41762, 0.38970, 0.34890, 0.31417, 0.27481},
                                   {0.40420, 0.37713, 0.33760, 0.30397, 0.26588},
                                   {0.39201, 0.36571, 0.32733, 0.29472, 0.25778},
                                   {0.38086, 0.35528, 0.31796, 0.28627, 0.25039},
                                   {0.37062, 0.34569, 0.30936, 0.27851, 0.24360},
                                   {0.36117, 0.33685, 0.30143, 0.27136, 0.23735},
                                   {0.35241, 0.32866, 0.29408, 0.26473, 0.23156} };
            return EcoMath.interpolationUseEndValues(alphaLevels, cvtable[n-1], alpha);
        }
        // Large-sample approximation with finite-n correction
        double A = 0.09037*Math.pow(-Math.log10(alpha), 1.5)
                 + 0.01515*Math.pow(Math.log10(alpha), 2.0)
                 - 0.08467*alpha - 0.11143;
        double asymptoticStat = Math.sqrt(-0.5*Math.log(alpha)/n);
        double criticalValue = asymptoticStat - (0.16693/n) - A/Math.pow(n, 1.5);
        // Capped at 1 − alpha, the same values as the table's n = 1 row.
        return Math.min(criticalValue,1-alpha);        
    }    
    /** 
     * Test method
     * @param args
     * @throws se.belbezo.math.ode.SolverException
     */
    public static void main(String[] args) throws SolverException{   
        double[] x = {-1.1877770164698,-2.20232071732344,0.986337391002023,-0.518635066344746,0.327367564080834,0.234057012847185,0.0214661388790945,-1.00394446674772,-0.947146064738541,-0.374429195029166,-1.18588621380853,-1.05590292352369,1.47247993441992,0.0557438318378432,-1.21731745370455,-0.0412271336864321,-1.12834386432023,-1.34927754310249,-0.261101623061621,0.953465445504818,0.128644430046645,0.656467513885396,-1.16781936472664,-0.46060517950615,-0.262439952838333,-1.21315206849391,-1.31943699810954,0.931217514995436,0.0112448963841337,-0.64514581569117,0.805728793112376,0.231626010780437,-0.989759671682004,1.33958570061039,0.289502034538413,1.47891705768128,1.13802801285837,-0.68413858513634,-1.29193604496594,-0.0729262762636467,-0.330598879892764,-0.8436276391548,0.497769664182782,1.48849047090348,-0.546475894767623,-0.846758163883059,-0.2463365280849,0.663024145855908,-0.85419737446898,-1.20131481533904,-0.119869428057387,-0.0652940148415865,0.485295555916544,-0.595490902619476,-0.149667743824475,-0.434751931152533,-0.0793302230234206,1.53515226612215,-0.606482859277266,-1.34736267385024,0.46938311986633,-0.903566942617776,0.0358796387294769,-0.627531219966831,0.535397954249106,0.552883517423822,-0.203690479567358,-2.05432468055661,0.13256073141728,1.59294070376602,1.01841178862471,-1.58040249930316,-0.0786619193594521,-0.681656860002363,-1.02455305742903,-1.23435347798426,0.28880701873034,-0.429303004551915,0.0558011901764726,-0.367873566740638,-0.464973367171118,0.370960583848952,0.728282931551495,2.1121601697715,-1.35729774309675,-1.02261014433421,1.03783419871876,-0.389799548476831,-1.38126562401984,0.315542632772365,1.55324256851535,0.707893884632476,1.95738475514751,0.504542353592166,1.8645290204853,-0.339811777414964,-1.13977940231323,-0.211123483380258,1.1902449362512,-1.11620875778561};
        // Demo: the same 100-value sample against a default Norm; the numbers in parentheses are
        // reference values to compare by eye.
        Kstest ks = new Kstest(x,new Norm());
        System.out.println("H="+ks.H());
        System.out.println("P="+ks.pValue()+" (0.182241297397306)");
        System.out.println("Statistic="+ks.KSstatistic()+" (0.107750093399723)");
        
        double[] c={1,2,3,4,5};
        double[] r={1,6,7,8,9};
        // Prints the toeplitz example so its layout can be checked.
        double[][] t=toeplitz(c, r);
        for (int i=0;i<t.length;i++){
            for(int j=0;j<t.length;j++){
                System.out.print(" "+t[i][j]);
            }
            System.out.println("");
        }        
        
        System.out.println("");
        IContinuousDistribution dist = new Triang();
        double[] data = {3,4.5,5,6,6.5,8,9.5,10};
        double[] distMLE = dist.mle(data);
        for (int i=0;i<distMLE.length;i++){
            System.out.print(" "+distMLE[i]);
            dist.setPar(distMLE[i],i);
        }
        System.out.println("");
        ks = new Kstest(data,dist);
        System.out.println("H="+ks.H());
        System.out.println("P="+ks.pValue()+" (0.961003234317625)");
        System.out.println("Statistic="+ks.KSstatistic()+" (0.163058761902108)");
        System.out.println("");
        System.out.println("Bernouilli");        
        double[] indata = {1,1,1,1,1,1,1,0,0,0,1,0,0,0,0,0,1,1,1,1};
        // H uses the p-value and H2 the critical value, so both decisions are printed for the same
        // data.
        ks = new Kstest(indata,new Bern(0.579));
        System.out.println("H="+ks.H(0.05));
        System.out.println("H="+ks.H2(0.05));
        System.out.println("P="+ks.pValue()+" ");
        System.out.println("Statistic="+ks.KSstatistic()+" ");
    }
}
