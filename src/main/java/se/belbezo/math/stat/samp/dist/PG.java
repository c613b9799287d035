/*
 * Draws samples from a fixed list of values, either by cycling through it from a stored start
 * position or by picking entries at random through Unid-drawn indices. rand and lhsrand share this
 * logic and differ only in which Unid sampler supplies the indices.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractDiscreteDistribution;

public class PG extends AbstractDiscreteDistribution{

    public static final int PARAM_VALUES = 0;
    public static final int PARAM_IN_ORDER = 1;
    public static final int PARAM_POSITION = 2;

    public static final double[] DEFAULT_VALUES = new double[0];
    public static final Boolean DEFAULT_IN_ORDER = true;
    public static final Integer DEFAULT_POSITION = 0;

    private static final FunctionDistributionMetadata metadata = new PGMetadata();

    public PG(){

    }

    public FunctionDistributionMetadata getMetadata(){
    	return metadata;
    }


    /**
     * In order mode, the index pos+i wraps modulo the list length: a three-value list with
     * position 2 and n=4 yields entries 2, 0, 1, 2. pos is a local copy, so every call starts
     * again at the stored position. With an empty list and n above zero, the modulo divides by
     * zero and throws ArithmeticException.
     */
    public double[] rand(int n){
        double[] r = new double[n];
        double[] list =  (double[])getPar(PARAM_VALUES);
        Boolean inOrder = getBoolean(PARAM_IN_ORDER);
        int llist = list.length;
        if(inOrder){
            int pos = getInt(PARAM_POSITION);
            for(int i=0; i<n; i++){
                r[i] = list[(pos++)%llist];
            }
        }else{

            // Unid is given the range 0 to llist-1, and each draw is cast to int before it indexes
            // the list.
            Unid unid = new Unid(0,llist-1);
            double[] p = unid.rand(n);
            for(int i=0; i<n; i++){
                r[i] = list[(int)p[i]];
            }

        }
        return r;
    }

    public double[] lhsrand(int n){
        double[] r = new double[n];
        double[] list =  (double[])getPar(PARAM_VALUES);
        Boolean inOrder = getBoolean(PARAM_IN_ORDER);
        int llist = list.length;

        if(inOrder){
            int pos = getInt(PARAM_POSITION);
            for(int i=0; i<n; i++){
                r[i] = list[(pos++)%llist];
            }
        }else{

            // Same as in rand, except the indices come from Unid's lhsrand.
            Unid unid = new Unid(0,llist-1);
            double[] p = unid.lhsrand(n);
            for(int i=0; i<n; i++){
                r[i] = list[(int)p[i]];
            }

        }
        return r;
    }

    /**
     * Each of these returns a zero-filled array as long as its input; the value list is not read.
     */
    public double[] pdf(double[] x){
    	return new double[x.length];
    }
    public double[] cdf(double[] x){
    	return new double[x.length];
    }
    public double[] inv(double[] x){
    	return new double[x.length];
    }
    /**
     * A null or empty list gives 0.0 here and in min; otherwise the extreme of the stored values
     * is returned.
     */
    public double max(){
        double[] list =  (double[])getPar(PARAM_VALUES);
        if(list==null || list.length==0){
        	return 0.0;
        }else{
        	return Descriptive.max(list);
        }
    }
    public double min(){
        double[] list =  (double[])getPar(PARAM_VALUES);
        if(list==null || list.length==0){
        	return 0.0;
        }else{
        	return Descriptive.min(list);
        }
    }

    public static class PGMetadata extends FunctionDistributionMetadata{

        public static final String KEY = "pg";

        public PGMetadata(){
            super(KEY,null,"Pre-generated","Specifies a List probability distribution.",
                    new FunctionParameterMetadata("values","Values",DEFAULT_VALUES,"Values"),
                    new FunctionParameterMetadata("inorder","In order",DEFAULT_IN_ORDER,"Are your numbers in order"),
                    new FunctionParameterMetadata("pos","Position",DEFAULT_POSITION,"First position to draw from",new BoundaryConditions("0<=x")));
            this.setInformation("<p>The support is defined<br>");
        }

        public void test(Object... x) throws IllegalArgumentException {

        }
    }

    public static void main(String[] args){
    }
}
