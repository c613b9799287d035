/*
 * Draws n samples of dependent uniform variables from one of six copula families and returns them
 * as a matrix with one row per dimension and one column per sample. The family and its parameters
 * sit in package fields set by the constructors or setters. isValid checks those parameters for
 * the chosen family, and rand branches on the family to build the samples. The Gaussian and t
 * families use the correlation matrix and give rho.length rows. The others use only alpha and give
 * 2 rows.
 */
package se.belbezo.math.stat.samp;

import Jama.Matrix;

import se.belbezo.math.linalg.MatrixUtil;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.dist.Exp;
import se.belbezo.math.stat.samp.dist.Gam;
import se.belbezo.math.stat.samp.dist.Norm;
import se.belbezo.math.stat.samp.dist.Unif;

/**
 * 
 * A copula class
 * Implemented families:
 *  - Gaussian
 *  - t
 *  - Clayton
 *  - Frank
 *  - Gumbel
 *  - Plackett
 * 
 */
public class Copula
{
	/**
	 * 
	 * Copulas
	 */
	public enum Family
	{
		GAUSSIAN("Gaussian"), T("t"), CLAYTON("Clayton"), FRANK("Frank"), GUMBEL("Gumbel"), PLACKETT("Plackett");
		
		private final String name;
	
		private Family(String name)
		{
			this.name=name;
		}
		
		
		@Override
        public String toString()
		{
	        return name;
		}
	}
	
	
	/**
	 * The -1 defaults and null stand for unset; a constructor sets only the fields its family
	 * needs.
	 */
	double[][] rho=null;
	int nu=-1;
	double alpha=-1.0;
	Family family=null;
	
	
	/**
	 * 
	 * Creates a copula;
	 * 
	 * @param family the family one of GAUSSIAN, T, CLAYTON, FRANK, GUMBEL, PLACKETT
	 * @param alpha the parameter depending the family
	 * 
	 */
	Copula(Family family, double alpha)
	{
		setFamily(family);
		setAlpha(alpha);
	}
	
	
	/**
	 * 
	 * Creates a copula;
	 * 
	 * @param family the family one of GAUSSIAN, T, CLAYTON, FRANK, GUMBEL, PLACKETT
	 * @param rho the correlation matrix
	 * 
	 */
	Copula(Family family, double[][] rho)
	{
		setFamily(family);
		setRho(rho);
	}
	
	
	/**
	 * 
	 * Creates a copula;
	 * 
	 * @param family the family one of GAUSSIAN, T, CLAYTON, FRANK, GUMBEL, PLACKETT
	 * @param rho the correlation matrix
	 * @param nu the degree of freedom
	 * 
	 */
	Copula(Family family, double[][] rho, int nu)
	{
		setFamily(family);
		setRho(rho);
		setNu(nu);
	}
	
	
	/**
	 * 
	 * Checks if copula is valid
	 * 
	 * @return true if the parameters are valid for the family
	 */
	public boolean isValid()
	{
		// A null family makes this switch throw NullPointerException.
		switch(family)
		{
		case CLAYTON:
			if (alpha<0.0)
			{
				return false;
			}
			break;
		case GUMBEL:
			if (alpha<1.0)
			{
				return false;
			}
			break;
		// The t family must pass both the nu check and the positive-definiteness check below, so
		// it falls through.
		case T:
			if (nu<1)
			{
				return false;
			}
			// falls through to the correlation matrix check
		case GAUSSIAN:
			if (rho==null || SampUtil.isPosDef(rho)==false)
			{
				return false;
			}
			break;
		case PLACKETT:
			if (alpha<=0.0)
			{
				return false;
			}
			break;
			// FRANK lands here, so any alpha is accepted for it.
			default:
				break;
		}
		
		
		return true;
	}
	
	
	/**
	 * 
	 * Gets uniform random numbers (2 x n), or if rho defined (size(rho, 1) x n)
	 * with the specified copula.
	 * 
	 * @param n number of samples
	 * 
	 * @return according to above
	 */
	public double[][] rand(int n)
	{
		double[][] r=null;
		
		switch(family)
		{
		case T:
		{
			Norm norm=new Norm(0,1);
			Gam gam=new Gam(nu/2.0, 2.0);
			se.belbezo.math.stat.samp.dist.T studt=new se.belbezo.math.stat.samp.dist.T(nu);
			// The normal draws are d x n, with d = rho.length; transposing to n x d and
			// multiplying by the transposed Cholesky factor L^T gives rows with covariance L L^T =
			// rho.
			r=norm.rand(n, rho.length);
			
			Matrix T=new Matrix(rho).chol().getL().transpose();
			r=new Matrix(r).transpose().times(T).transpose().getArray();
			
			for(int i=0; i < n; i++)
			{
				// One scale draw per sample is shared by every coordinate of that sample, which
				// couples the tails; the scaled values then go through the t cdf to become
				// uniforms.
				double x=Math.sqrt(gam.rand()/nu);
				for (int j=0; j<rho.length; j++)
				{
					r[j][i]=studt.cdf(r[j][i]/x);
				}
			}
		}
		break;
		case GAUSSIAN:
		{
			Norm norm=new Norm(0,1);
			r=norm.rand(n, rho.length);
			
			Matrix T=new Matrix(rho).chol().getL().transpose();
			r=new Matrix(r).transpose().times(T).transpose().getArray();
			
			// Each row is mapped through the standard normal cdf, turning correlated normals into
			// correlated uniforms.
			for (int i=0; i<rho.length; i++)
			{
				r[i]=norm.cdf(r[i]);
			}
		}
		break;
		case CLAYTON:
			r=SampUtil.rand(n, 2);
			
			// Below sqrt(ulp(1.0)), about 1.5e-8, the formula's -1/alpha power is unstable, so the
			// independent uniforms are kept.
			if (alpha>=Math.sqrt(Math.ulp(1.0)))
			{
				for(int i=0; i < n; i++)
				{
					double p=r[1][i];
					double u1=r[0][i];
					// Conditional inversion: the second uniform p is treated as a conditional
					// probability given u1, and the formula solves for the partner value.
					r[1][i]=u1*Math.pow( Math.pow(p, -alpha/(1.0+alpha))-1.0+Math.pow(u1, alpha), -1.0/alpha);
				}
			}
			break;
		case PLACKETT:
			r=SampUtil.rand(n, 2);
			for(int i=0; i < n; i++)
			{
				double U=r[0][i];
				double t=r[1][i];
				// Conditional inversion for Plackett solves a quadratic in V; t is the uniform
				// driving V and U is kept unchanged.
				double a=t*(1.0-t);
				double b=alpha+a*Math.pow(alpha-1.0, 2.0);
				double c=2.0*a*(U*Math.pow(alpha, 2.0)+1-U)+alpha*(1.0-2.0*a);
				double d=Math.sqrt(alpha)*Math.sqrt(alpha+4.0*a*U*(1-U)*Math.pow(1.0-alpha, 2.0));
				double V=(c-(1.0-2.0*t)*d)/(2.0*b);
				r[0][i]=U;
				r[1][i]=V;
			}
			
			break;
		case GUMBEL:
			// An alpha within about 1.5e-8 of 1 is treated as independence.
			if (alpha<1.0+Math.sqrt(Math.ulp(1.0)))
			{
				r=SampUtil.rand(n, 2);
			}
			else
			{
				Exp exp=new Exp(1.0);
				Unif unif=new Unif(-Math.PI/2.0, Math.PI/2.0);
				r=new double[2][n];

				for(int i=0; i < n; i++)
				{
					double u=unif.rand();
					double u2=u+Math.PI/2.0;
					// gamma is built once per sample from one uniform angle and one exponential,
					// then shared by both coordinates; two further exponentials give the separate
					// coordinates.
					double t=Math.cos(u-u2/alpha)/exp.rand();
					double gamma=Math.pow(Math.sin(u2/alpha)/t, 1.0/alpha)*t/Math.cos(u);
					r[0][i]=Math.exp(-Math.pow(exp.rand(), 1.0/alpha)/gamma);
					r[1][i]=Math.exp(-Math.pow(exp.rand(), 1.0/alpha)/gamma);
				}
			}
			
			break;
			
		case FRANK:
			r=SampUtil.rand(n, 2);
			
			// log(Double.MAX_VALUE) is about 709.78, and beyond it exp(-alpha*u1) can overflow.
			// Such strong dependence is taken as the limit V=U for positive alpha or V=1-U for
			// negative alpha, e.g. alpha=-800, u1=0.3 gives 0.7.
			if (Math.abs(alpha)>Math.log(Double.MAX_VALUE))
			{
				for(int i=0; i < n; i++)
				{
					double u1=r[0][i];
					r[1][i]=(alpha<0.0 ? 1 : 0)+Math.signum(alpha)*u1;
				}
				
			}
			else if (Math.abs(alpha)>Math.sqrt(Math.ulp(1.0)))
			{
				for(int i=0; i < n; i++)
				{
					double p=r[1][i];
					double u1=r[0][i];
					r[1][i]=-Math.log( ( Math.exp(-alpha*u1)*(1.0-p)/p+Math.exp(-alpha) ) / ( 1.0+Math.exp(-alpha*u1)*(1.0-p)/p ))/alpha;
				}
			}
			break;
		default:
			break;
		}
		return r;
	}
	
	
	public double[][] getRho()
    {
	    return rho;
    }


	public void setRho(double[][] rho)
    {
		// Rows are copied, so later edits to the caller's array do not change the copula; a null
		// rho throws NullPointerException.
		this.rho=new double[rho.length][];
		for (int i=0; i<rho.length; i++)
		{
			this.rho[i]=rho[i].clone();
		}
    }


	public int getNu()
    {
	    return nu;
    }


	public void setNu(int nu)
    {
	    this.nu=nu;
    }


	public double getAlpha()
    {
	    return alpha;
    }


	public void setAlpha(double alpha)
    {
	    this.alpha=alpha;
    }


	public Family getFamily()
    {
	    return family;
    }


	public void setFamily(Family family)
    {
	    this.family=family;
    }


	public static void main(String[] args)
    {
		System.out.println("CLAYTON, 1");
		MatrixUtil.disp(Descriptive.corrcoef(new Copula(Family.CLAYTON, 1.0).rand(1000)));

		System.out.println("CLAYTON, 2");
		MatrixUtil.disp(Descriptive.corrcoef(new Copula(Family.CLAYTON, 2.0).rand(1000)));

		System.out.println("CLAYTON, 3");
		MatrixUtil.disp(Descriptive.corrcoef(new Copula(Family.CLAYTON, 3.0).rand(1000)));

		System.out.println("FRANK, 3");
		MatrixUtil.disp(Descriptive.corrcoef(new Copula(Family.FRANK, 3.0).rand(1000)));

		System.out.println("GUMBEL, 2");
		MatrixUtil.disp(Descriptive.corrcoef(new Copula(Family.GUMBEL, 2.0).rand(1000)));
		
		// Two uncorrelated blocks of sizes 3 and 5 minus 3; the Gaussian and t samples below have
		// 5 rows.
		double[][] rho=new double[][] { {1.0, -0.9, 0.8, 0.0, 0.0},
										{-0.9, 1.0, -0.85, 0.0,0.0},
										{0.8, -0.85 , 1.0, 0.0, 0.0},
			  							{0.0, 0.0, 0.0, 1.0, -0.7},
			  							{0.0, 0.0, 0.0, -0.7, 1.0} };
		
		System.out.println("RHO");
		MatrixUtil.disp(rho);
			  
		System.out.println("GAUSSIAN, RHO");
		MatrixUtil.disp(Descriptive.corrcoef(new Copula(Family.GAUSSIAN, rho).rand(1000)));

		System.out.println("T, RHO, 1");
		MatrixUtil.disp(Descriptive.corrcoef(new Copula(Family.T, rho, 1).rand(1000)));
		
		System.out.println("PLACKETT, 3");
		MatrixUtil.disp(Descriptive.corrcoef(new Copula(Family.PLACKETT, 3.0).rand(1000)));


		double[][] foo=new double[][] { {1.0, -0.7, 0.0},  
										{-0.7, 1.0, 0.7},
										{0.0, 0.7 , 1.0} }; 
									  
		foo=new double[][] { {1.0, 1.0, 1.0},  
							 {1.0, 1.0, 1.0},
							 {1.0, 1.0 , 1.0} }; 
		System.out.println("RHO");
		MatrixUtil.disp(Descriptive.corrcoef(new Copula(Family.GAUSSIAN, foo).rand(1000)));
		
    }
}
