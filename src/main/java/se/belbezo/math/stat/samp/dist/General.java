package se.belbezo.math.stat.samp.dist;

import java.util.Arrays;

import se.belbezo.math.common.EcoMath;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;

public class General extends AbstractContinuousDistribution {
    

    /**
     * X values which are put in the PDF/CDF.
     */
    public static final int PARAM_X = 0;
    
    /**
     * P values which are put in the PDF/CDF.
     */
    public static final int PARAM_P = 1;

    /**
     *  Minimum value for support
     */
    
	public static final int PARAM_A = 2;
	
    /**
     * Maximum value for support
     */
		
	public static final int PARAM_B = 3;
	
	
	/**This is the default value for the parameter p.*/
	private static final double[] DEFAULT_P = new double[0];
	
	/**This is the default value for the parameter x.*/
	private static final double[] DEFAULT_X = new double[0];
	
	/**This is the default value for the parameter a.*/
	private static final double DEFAULT_A = -2.5;
	
	/**This is the default value for the parameter b.*/
	private static final double DEFAULT_B = 2.5;
	
	
	private double[] xMinMax;
	
	private double[] yScaled;
	
	private double[] yCumSum;


    
    private static final FunctionDistributionMetadata metadata = new GeneralMetadata();
	
	/**
	 * This is the constructor of the general distribution with
	 * user specified points, probabilities, minimum and maximum. 
	 * 
	 * @param x - the x values.
	 * @param p - the probability densities at the x values.
	 * @param a - the minimum value.
	 * @param b - the maximum value.
	 *
	 */
	public General(double[] x, double[] p, double a, double b) {        
		super(new Object[]{x, p, Double.valueOf(a), Double.valueOf(b)});
	}
	

	/**
	 * This is the default constructor for this class.
	 */
	public General() {
		
	}


	/**
	 * @inheritDoc
	 */
	public General(Object[] par) {
		this((double[])par[PARAM_X], (double[])par[PARAM_P],((Double)par[PARAM_A]).doubleValue(), ((Double)par[PARAM_B]).doubleValue());
	}

	@Override
	public void setPar(Object par, int i){
		// Every parameter change rebuilds the tables, so pdf, cdf and inv see current values.
		super.setPar(par, i);
		update();
	}

	/**
	 * @returns the metadata
	 */
	public FunctionDistributionMetadata getMetadata(){
		return metadata;
	}
	
	
	/**
	 * Returns the probability density, interpolated linearly
	 * between the scaled points.
	 * 
	 * @param x - an array of quantiles.
	 */ 
	public double[] pdf(double[] x) {
		return EcoMath.interpolationUseEndValues(xMinMax, yScaled, x);
	}
	
	/**
	 * Returns the cumulative probability density.
	 * 
	 * @param x - an array of quantiles.
	 */
	public double[] cdf(double[] x) {
		double[] pp = new double[x.length];
		double a = getDouble(PARAM_A);
		double b = getDouble(PARAM_B);					
			
		for (int i=0;i<x.length;i++) {
			
			if (x[i]<=a) {
				pp[i] = 0.0D;		
			}
			else if (x[i]>=b) {
				pp[i] = 1.0D;
			}
			else {
				double p=0.0;
				int j;
				for (j=0;j<xMinMax.length-1;j++) {
					if (x[i]<xMinMax[j+1]) {
						// Area under the linear density from xMinMax[j] to x: d*(y_j + slope*d/2),
						// d = x - xMinMax[j]. With the tables from update(), x = -0.5 gives 0.5*(0
						// + 1*0.5/2) = 0.125.
						p=(x[i]-xMinMax[j]) 
						*(yScaled[j] + (yScaled[j+1]-yScaled[j])*
						(x[i]-xMinMax[j])/(2D*(xMinMax[j+1]-xMinMax[j])));			
						break;
					}		
				}
				pp[i] = p+yCumSum[j];
			}
			
		}
	
	    return pp;
	}
	
	/**
	 * Returns the inverse of the cumulative density.
	 * 
	 * @param p - an array of probabilities. 
	 */
	public double[] inv(double[] p) {
		double reltol = Math.pow(Math.ulp(1.0),.75); 
		double[] r = new double[p.length];
		double a = getDouble(PARAM_A);
		double b = getDouble(PARAM_B);		
		
		//new uniform distribution for internal calculations
		double[] y = (double[]) getPar(PARAM_P);
		double[] x = (double[]) getPar(PARAM_X);
		Unif unif = new Unif(a, b);
		
		// Newton runs on points mapped into [0, 1] by the uniform cdf on [a, b], keeping q
		// positive for the q/10..10q clamp and the relative tolerance; unif.inv maps the root
		// back. The mapping leaves the cdf unchanged because update() renormalises the area.
		General gen = new General(unif.cdf(x),y,0D,1D);
		
		for (int i=0;i<r.length;i++) {
			// Both 0 and 1 go through the iteration here; other values, NaN included, give NaN.
			if (p[i]<=1.0 && p[i]>=0) {
	            //transform p to  new uniform probabilities
				double q = unif.cdf(EcoMath.interpolationUseEndValues(yCumSum, xMinMax, p[i]));

            	int maxiter = 500;

				double F = gen.cdf(q);
				double dF = F - p[i]; 
				int iter =0;
	            for (;iter < maxiter ; ++iter) {
	        	 	double f = gen.pdf(q);

		        	double h = (dF/f);
		        	double qNew = Math.max(q/10D, Math.min(10D*q, q-h));

			        // Accept current iterate if the next step is small
			        boolean done = (Math.abs(h) <= reltol*q);
			        if (done) {
			        	q= qNew;
			            break; 
			        }

			        double dFold = dF;

					for (int j=0; j < 25; ++j) {
	        	    	F = gen.cdf(qNew); 
	            		dF = F - p[i];
						// accept the full step if cdf is closer to p
						boolean worse = Math.abs(dF)>Math.abs(dFold) & !done;
					    if (!worse) 
							break;
						qNew = (q + qNew)/2D;
					}
					q = qNew;
			   }
			   // if cdf(q) too far off, error dF = F - p will be large
			   boolean badcdf = Math.abs(dF/F) > Math.pow(reltol,0.666666666666666666667);
				if ((iter>maxiter) || badcdf){
					q = Double.NaN;
					System.out.println("too many iterations or cdf is too far off");
				}
				r[i] = unif.inv(q);
			}
			else {
				r[i] = Double.NaN;
			}
			
		}
		
		return r;
	}
	
	/**
	 * @inheritDoc
	 */
	public double max() {
		double b = getDouble(PARAM_B);
		return b;
	}
	
	/**
	 * @inheritDoc
	 */
	public double min() {
		double a = getDouble(PARAM_A);
		return a;
	}
	
	/**
	 * @inheritDoc
	 */
	public double mode() {

	    //returns NaN if there is not 1 unique maximum value... otherwise returns the maximum x value.
		
		int maxpos=-1;
		// Starting at -1 lets the first non-negative density win. A tie at the current maximum
		// clears isunique, but a later larger value sets it again. The data in main has 0.391
		// twice, so mode() is NaN there.
		double maxval=-1;
		boolean isunique=false;
		for (int i=0;i<yScaled.length;i++){
			if (yScaled[i]==maxval){
				isunique=false;
			}else if(yScaled[i]>maxval){
				maxval=yScaled[i];
				maxpos=i;
				isunique=true;
			}
		}
		if (isunique){
			return xMinMax[maxpos];
		}else {
			return Double.NaN;
		}
		
	}

	@Override
	public double mean() {
		// Sums over 10000 equal steps of (max - min)/10000, two pdf calls each.
		int steps = 10000;
		double mean = 0;
		double min = min();
		double max = max();
		double range = max - min;
		double dt = range / ((double) steps );
		for(double i = min; i < max; i+=dt) {
			mean = mean + i*dt*(pdf(i)+pdf(i+dt))/2;
		}
		return mean;
	}

	@Override
	public double std() {
		return Math.sqrt(var());
	}

	@Override
	public double var() {
		return moment(2);
	}

	@Override
	public double skew() {
		// Both skew and kurt divide by powers of std(), which is sqrt(moment(2)).
		return moment(3) / Math.pow(std(), 3);
	}

	@Override
	public double kurt() {
		return moment(4) / Math.pow(std(), 4);
	}


    public static class GeneralMetadata extends FunctionDistributionMetadata {
        
        public static final String KEY = "general";

        public GeneralMetadata() {
            super(KEY, new String[]{"general"}, "General", "Specifies a General probability distribution with the entered minimum and maximum values.",
            		new FunctionParameterMetadata[] {
            			new FunctionParameterMetadata("x", "Values", new double[0], "X"),
            			new FunctionParameterMetadata("p", "Probabilities", new double[0], "P"),
                   		new FunctionParameterMetadata("min", "Min", new Double(DEFAULT_A), "The minimum value", true,new Double[] {}),
                    		new FunctionParameterMetadata("max", "Max",new Double(DEFAULT_B), "The maximum value", true,new Double[] {})                 		
                    });
           setInformation("<p>The support is defined by the two parameters, " +
           		"a and b, which are its minimum and maximum values.</p>" +
                    "<p>support [a &lt;= x &lt;= b]</p>" +
                    "<br>");
        }
        
        public void test(Object ... parameterValues) throws IllegalArgumentException{     
        	super.test(parameterValues);
        	// Equal bounds are rejected as well.
        	if( ((Double) parameterValues[PARAM_B]) <= ((Double) parameterValues[PARAM_A]) ) {
        		throw new IllegalArgumentException("The maximum value must be larger than the minimum value");
        	}
        }
        
    }

	/**
	 * Builds the tables for pdf, cdf and inv: xMinMax = [a, x..., b], yScaled the densities with 0
	 * at a and b, scaled to trapezoid area 1, and yCumSum the cdf at each node. The sums take x as
	 * ascending within [a, b]. Example x = {0}, p = {1}, a = -1, b = 1: xMinMax = [-1, 0, 1],
	 * yScaled = [0, 1, 0], yCumSum = [0, 0.5, 1].
	 */
	public void update(){//when pdf is updated, update the values for cdf etc.
		
		double [] y = (double[]) getPar(PARAM_P);
		double [] x = (double[]) getPar(PARAM_X);
		
		if(x==null||y==null){
			return;
		}
		
		yScaled=new double[x.length+2];
		yCumSum=new double[x.length+2];
		xMinMax =new double[x.length+2];
		
		
		Double a=getDouble(2);
		Double b=getDouble(3);
		// On a length mismatch or empty x the three arrays stay all zero, with length x.length +
		// 2.
		if (a!=null && b!=null && y!=null && x!= null && y.length==x.length && y.length>0) {
			xMinMax[0] = a;
			xMinMax[x.length+1]=b;
			for(int i=0;i<x.length;i++){
				xMinMax[i+1]=x[i];
				yScaled[i+1]=y[i];
			}
			
			//1. scale the y values so that the integral becomes 1.
			double integral=0;
			for(int i=0;i<yScaled.length-1;i++){
				integral+=(yScaled[i]+yScaled[i+1])/2*(xMinMax[i+1]-xMinMax[i]);
			}
			for(int i=0;i<y.length;i++){
				yScaled[i+1]/=integral;
			}
	
			//2. create cumulative integral for x domain
			//start from 1 since 0 is implicitly zero
			for (int i=1;i<x.length+1;i++) {
				yCumSum[i] = ((yScaled[i-1]+yScaled[i])/2*(xMinMax[i]-xMinMax[i-1]))+yCumSum[i-1];
			}
			// Set to exactly 1 rather than adding the last trapezoid, so rounding cannot leave the
			// top below 1.
			yCumSum[x.length+1]=1;//the cumulative probability at the maximum is 1.
			
	
			//3. shorten arrays if values equal min or max of x
			if (a.doubleValue()==x[0] && b.doubleValue()==x[x.length-1]){//both min and max equal existing values
				yScaled=Arrays.copyOfRange(yScaled, 1, x.length+1);
				yCumSum=Arrays.copyOfRange(yCumSum, 1, x.length+1);
				xMinMax=Arrays.copyOfRange(xMinMax, 1, x.length+1);
			}else if (a.doubleValue()==x[0]){//min equals, but not max
				yScaled=Arrays.copyOfRange(yScaled, 1, x.length+2);
				yCumSum=Arrays.copyOfRange(yCumSum, 1, x.length+2);
				xMinMax=Arrays.copyOfRange(xMinMax, 1, x.length+2);
			}else if (b.doubleValue()==x[x.length-1]) {// max equals, but not min
				yScaled=Arrays.copyOfRange(yScaled, 0, x.length+1);
				yCumSum=Arrays.copyOfRange(yCumSum, 0, x.length+1);
				xMinMax=Arrays.copyOfRange(xMinMax, 0, x.length+1);
			}
		}	
	}
	
	
	public static void main(String[] args) { 
		General foo = new General(new double[]{-2,-1.6,-1.1,-0.7,-0.2,0.2,0.7,1.1,1.6,2}
				,new double[]{.054,.111,.218,.312,.391,.391,.312,.218,.111,.054},-2.5,2.5);
		System.out.println("pdf(matlab/@Risk): x=-1.579 ("+foo.pdf(-1.579)+",0.11?)");
		System.out.println("pdf(matlab/@Risk): x=0 ("+foo.pdf(0)+",0.4?)");
		System.out.println("pdf(matlab/@Risk): x=1.579 ("+foo.pdf(1.579)+",0.11?)");
		
		System.out.println("cdf(matlab/@Risk): x=-1.579 ("+foo.cdf(-1.579)+",0.05)");
		System.out.println("cdf(matlab/@Risk): x=0 ("+foo.cdf(0)+",0.5)");
		System.out.println("cdf(matlab/@Risk): x=1.579 ("+foo.cdf(1.579)+",0.95)");
		
		System.out.println("inv(matlab/@Risk): x=5% ("+foo.inv(.05)+",-1.579)");
		System.out.println("inv(matlab/@Risk): x=50% ("+foo.inv(.5)+",0)");
		System.out.println("inv(matlab/@Risk): x=95% ("+foo.inv(.95)+",1.579)");
	
		
	}
}
