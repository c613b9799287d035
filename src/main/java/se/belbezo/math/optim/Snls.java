package se.belbezo.math.optim;

import Jama.EigenvalueDecomposition;
import Jama.Matrix;

import java.util.Arrays;

import se.belbezo.math.linalg.MatrixUtil;
import se.belbezo.math.ode.SolverException;

/**
 * Minimizes the sum of squares of the residual vector from fun, using a trust region over a
 * two-direction subspace and a forward-difference Jacobian.
 */
public class Snls
{

	/**
	 * This is the last accepted point, replaced only when the sum of squares drops.
	 */
	private double[] XOUT;

	private double[] l = null;

	private double[] u = null;
	
	private final IFunVec fun;

	private int iter = 0;

	private String msg = "";

	private int EXITFLAG = 0;
	
	boolean haveoutputfcn = false;
	boolean haveplotfcn = false;
	
	String formatStrFirstIter = " %5.0f       %5.0f   %13.6g    %12.3g %12.6g\n";

	String formatstr = " %5.0f       %5.0f   %13.6g    %12.3g %12.6g   %12.6g\n";

	
	boolean gradflag = false;
	
	// Termination tolerance on the function value
	private final double tol2 = 1E-6;
	// Tolerance on the gradient norm
	private final double tol1 = 1e-6;

	/**
	 * These are the bounds on the finite-difference step in sfdnls.
	 */
	private final double DiffMinChange = 1E-8;

	private final double DiffMaxChange = 0.1;

	private final double lambda = 1.0 / 100.0;

	double[] typx = null;

	boolean DerivativeCheck = false;

	boolean scaleStep = false;

	double[][] JAC = null;

	/**
	 * eps is 2^-52, so sqrtEps is about 1.49e-8.
	 */
	double eps = Math.ulp(1.0);

	double sqrtEps = Math.sqrt(eps);

	double pcflags = Double.POSITIVE_INFINITY;

	double pcoptions = Double.POSITIVE_INFINITY;

   
	/**
	 * xstart is not modified. The result is EXITFLAG: 1 for a small gradient, 3 for a small change
	 * in the sum, 4 for a small step, 0 for a limit hit.
	 */
	public int solve(double[] xstart) throws SolverException
    {
		iter = 0;
		msg = "";

		int n=xstart.length;
		XOUT=xstart.clone();
	
		l=new double[n]; // lower bounds
		u=new double[n]; // upper bounds
		Arrays.fill(l, -Double.POSITIVE_INFINITY);
		Arrays.fill(u, Double.POSITIVE_INFINITY);

		// Fix bounds that are too wide so that we can use a stepsize that
		// is not too small
		for (int i = 0; i < n; i++)
		{
			if (l[i] <= -1e10)
			{
				l[i] = Double.NEGATIVE_INFINITY;
			}
			if (u[i] <= 1e10)
			{
				u[i] = Double.POSITIVE_INFINITY;
			}
			if (u[i] == l[i] || (u[i] - l[i]) <= 0)
			{
			}
		}

		int numberOfVariables = n;

		typx = new double[n];
		Arrays.fill(typx, 1);

		// Each iteration spends n+1 evaluations. With n=2 this allows about 66 iterations, so it
		// usually binds before itb.
		int maxfunevals = 100 * numberOfVariables;

		int itb = 400;

		// TolPCG
		double pcgtol = 0.1;
		// Integer division: n=1 gives 1, n=5 gives 2.
		int kmax = (int) Math.max(1, Math.floor(numberOfVariables / 2));

		int ex = 0;
		int posdef = 1;
		int npcg = 0;
		int pcgit = 0;
		double delta = 10;

		double nrmsx = 1;

		double ratio = 0;
		double degen = -1;
		
		double[] dv = new double[n];
		Arrays.fill(dv,1.0);

		double[] x = xstart.clone();
		double oval = Double.POSITIVE_INFINITY;
		double val = Double.POSITIVE_INFINITY;
		
		boolean nbnds =false;
		double[][] Z = null;
		
		// check whether any of the bounds is finite
		for (int i = 0; i < n; i++)
		{
			 if ((!(Double.isInfinite(u[i])) || !Double.isInfinite(l[i])))
			 {
			 nbnds=true;
			 degen = Double.POSITIVE_INFINITY;
			 break;
			 }
		}
		
		
		double[] xcurr = xstart.clone();
		double[] fval = fun.feval(x);

		int mm=fval.length;
		int numFunEvals = 1;
		
		double[] fvec= fval.clone();

		double[][] A = sfdnls(xcurr, fvec);
		
		
		numFunEvals += numberOfVariables;
		
		
		// This is the upper cap on the trust region radius. For the start (-5,-5) it is about 707.
		double initialf = Math.max(100 * MatrixUtil.norm(xstart), 1);
		
		// Gradient J'*F
		double[] g = new Matrix(A).transpose().times(new Matrix(fvec,mm)).getColumnPackedCopy();
		// The sqrtEps floor keeps the gradient threshold in testConvergence above zero when the
		// starting gradient is zero.
		double relFactor = Math.max(MatrixUtil.normInf(g), sqrtEps);

	
		val = 0;
		// val is the full sum of squares ||F||^2, not halved.
		for (int i=0; i<mm; i++)
			val += fvec[i]*fvec[i];

		while (ex == 0)
		{

			for (int i=0; i<mm; i++)
			if (!Double.isInfinite(fvec[i])&&(Double.isNaN(fvec[i])))
				{
				}
			
			// Scaling vector based on the distance to the bounds
			double[] v = new double[n];
			
			
			// v is the signed distance to the bound the negative gradient points at, with dv=1.
			// Without that bound, v=±1 and dv=0.
			for (int i=0; i<n; i++) 
			{
			if ((g[i] < 0) & (u[i] < Double.POSITIVE_INFINITY)) 
			{
				v[i] = x[i] - u[i];
				dv[i] = 1.0;
			}

			 else if ((g[i] >= 0) & (l[i] > Double.NEGATIVE_INFINITY))
					{
					v[i] = x[i] - l[i];
					dv[i] = 1.0;

					}
			 else if ((g[i] < 0) & (u[i] == Double.POSITIVE_INFINITY))
			{
				v[i] = -1;
				dv[i] = 0;

			} 
			 else if ((g[i] >= 0) & (l[i] == Double.NEGATIVE_INFINITY))
			{
				v[i] = 1;
				dv[i] = 0;
			}
			else
			{
				v[i] = 0;
				dv[i] = 0.0;
			}
			}
			
			// Without finite bounds, v has the sign that makes gopt equal |g|, so optnrm is the
			// gradient norm.
			double[] gopt = new double[n];
			for (int i=0; i<n; i++) 
				gopt[i] = v[i]*g[i];

			double optnrm = MatrixUtil.norm(gopt);

			double[] r = new double[n];
			for (int i=0 ;i<n; i++) 
				r[i] = Math.abs(Math.min((u[i]-x[i]),(x[i]-l[i])));
			// degen is the smallest distance to a bound plus |g|. It is reset to -1 when every
			// bound is infinite.
			degen = r[0]+Math.abs(g[0]);
			for (int i=1; i<n; i++) 
				degen = Math.min(degen,r[i] + Math.abs(g[i]));
			
			if (!nbnds) 
				degen = -1;

			Math.abs(oval-val);
			oval=val;
			
			if (optnrm<tol1)
			{
				ex=1;
				EXITFLAG=1;
				msg="Optimization terminated: first-order optimality less than OPTIONS.TolFun,\n and no negative/zero curvature detected in trust region model.";
			}
			else
			{
				if (iter>1)
				{
				}
				 
				if (iter>itb)
				{
						ex=4;
						EXITFLAG=0;
						msg="Maximum number of iterations exceeded;\n increase options.MaxIter";	
				}
				else if (numFunEvals > maxfunevals)
				{
						ex=4;
						EXITFLAG=0;
						msg="Maximum number of function evaluations exceeded;\n increase options.MaxFunEvals";	
				}
			}
			


			if (ex==0)
			{
			double[] d = new double[n];
			for (int i=0; i<n; i++)
				d[i]= Math.sqrt(Math.abs(v[i]));
							int oposdef = 1;
							double theta=Math.max(.95,(1-optnrm));
							// Z is null here, so trdog builds the subspace on every call.
							double[][] step=trdog(x,g,A,d,delta,dv,pcgtol,kmax,theta,Z);
							nrmsx=MatrixUtil.norm(step[1]);
							double[] newx=new double[n];
							for (int i=0; i<n; i++)
								newx[i]=x[i]+step[0][i];
							double[] newfvec=fun.feval(newx);
							double[][] newA=sfdnls(newx,newfvec);
							// Each trial point costs one evaluation plus one per variable for the
							// Jacobian.
							numFunEvals+=1+numberOfVariables;
							double[] newgrad=new Matrix(newA).transpose().times(new Matrix(newfvec,mm)).getColumnPackedCopy();
							double newval=0, aug=0;
							for (int i=0; i<mm; i++)
								newval+=newfvec[i]*newfvec[i];
							// This adds the bound-scaling curvature 0.5*s'*diag(dv.*|g|)*s, so the
							// actual change includes the same DG term as the model.
							for (int i=0; i<n; i++)
								aug+=0.5*step[1][i]*dv[i]*Math.abs(newgrad[i])*step[1][i];
							// Update the trust region radius from the actual and the predicted reduction
							ratio=(0.5*(newval-val)+aug)/step[2][0];
							// A good ratio with a step near the boundary doubles the radius,
							// capped at initialf. A poor one quarters it and never leaves it above
							// nrmsx/4. For example, delta=10, a step norm of 9.5 and a ratio of
							// 0.8 give delta=20.
							if ((ratio>=0.75) && (nrmsx>=0.9*delta))
								delta=Math.min(initialf,2*delta);
							else if (ratio<=0.25)
								delta=Math.min(nrmsx/4,delta/4);
							// Take the step only if it reduces the sum of squares
							if (newval<val)
							{
								// A rejected step keeps x, but delta has already been shrunk.
								x=newx; XOUT=newx; val=newval; g=newgrad; A=newA; fvec=newfvec;
							}
							// oval still holds the sum from the start of this iteration. The check
							// runs even when the step was rejected, with a gradient tolerance of
							// 1e-4*tol2 = 1e-10 scaled by relFactor.
							if (testConvergence(g,1e-4*tol2,relFactor,newval,step[0],oval,numFunEvals,maxfunevals,itb))
								ex=2;
			}
			}

        return EXITFLAG;

    }
			/**
   * Computes a trial step of the trust region method, first in the subspace
   * spanned by the preconditioned conjugate gradient direction and a second
   * direction, then along the scaled gradient. The steps are shortened so that
   * the iterate stays inside the bounds.
   *
   * @param x current point
   * @param g local gradient
   * @param H Jacobian matrix of the residual functions
   * @param D1 diagonal scaling based on the distance to the bounds
   * @param delta current trust region radius
   * @param dv diagonal indicator of the active bound scaling
   * @param tol tolerance for conjugate gradient, 0.1 is used if tol is not positive
   * @param kmax maximum number of conjugate gradient iterations
   * @param theta step-back factor used to stay inside the bounds
   * @param Z basis of the subspace, computed here if null
   * @return the step, the step in scaled variables and {the quadratic model value}
   */
  private double[][] trdog(double[] x,double[] g,double[][] H,double[] D1,double delta,double[] dv,double tol,int kmax,double theta,double[][] Z){
	  int nfun=H.length;
	  int nvar=H[0].length; 
	  int n=g.length;
	  double qpval1=Double.POSITIVE_INFINITY;
	  double qpval2=Double.POSITIVE_INFINITY;
	  double qpval3=Double.POSITIVE_INFINITY;
		 
	// Scale gradient, assuming D1 is a diagonal matrix
	    double[] grad=new double[n];
	    for (int i=0; i<n; i++)
	    	grad[i]=D1[i]*g[i];

	    double[] DM=D1.clone(); // storing the local prec
	    double[] DG=new double[n];
	    for (int i=0; i< n; i++)
	    	DG[i] = Math.abs(g[i])*dv[i];
	    	double[] v1=null;

	    double[] p=new double[n];
	    
	// Solve the equation using preconditioned conjugate gradients, if necessary.
	    if (Z==null)
	    {
			  int posdef=0;
			  
			  Z=new double[2][];
			  
			  // The triangular factor from aprecon is the preconditioner used by pcgr.
			  double[][] R=aprecon(H,nfun,nvar,DM,DG);
		// PCG update
				if (tol<=0)
				    tol=0.1;
				
				if (v1==null)
				{
					posdef=pcgr(grad,H,tol,kmax,n,DM,DG,p,R,v1);
					v1=p; // pcgr builds its direction in p
				}
				
				double nrmv1=MatrixUtil.norm(v1);
			      if (nrmv1>0)
			      {
			    	  // R.length equals the number of columns of H, which must equal n.
			    	  for(int i=0; i<R.length; i++)
			    		  v1[i]=v1[i]/nrmv1;
			      }
			   
			      Z[0]=v1.clone(); 
			   
		      if(n>1)
		      {
		    	  if (posdef<1)
		    	  {
		    		  double[] v2=D1.clone();
		    		  for (int i=0; i<v2.length;i++)
		    		      v2[i]=v2[i]*Math.signum(grad[i]);
	    		      double nrmv2=MatrixUtil.norm(v2);
	    		      if (nrmv2>0)
	    			      for (int j=0;j<v2.length;j++)
	    			        v2[j]=v2[j]/nrmv2;
	    		      
	    			   double sum=0;
	    			   for (int j2=0;j2<v2.length;j2++)
	    			      sum+=(v1[j2]*v2[j2]);
	    		      // This removes the component of v2 along v1 (Gram-Schmidt). If the rest has
	    		      // norm 1e-6 or less, v2 is dropped.
	    		      for (int j=0;j<v2.length;j++)
	    		       v2[j]=v2[j]-(v1[j]*sum);
	    		       nrmv2=MatrixUtil.norm(v2);
	    		       if (nrmv2>1e-6)
	    		       {
		    		      for (int k=0; k<v2.length; k++)
	    			        v2[k]=v2[k]/nrmv2;
	    			      // concatenate directions
		    		      Z[1]=v2.clone();
	    		       }
		    	  }
				  else
					{ 
						// use the gradient as second search direction 
						// if Hessian is psd 
		    		      double[] v2=grad.clone();
			    		  double nrmv2=MatrixUtil.norm(v2);
		    		      if (nrmv2>0)
		    			      for (int j=0;j<v2.length;j++)
		    			        v2[j]=v2[j]/nrmv2;
		    		      
		    			   double sum=0;
		    			   for (int j2=0;j2<v2.length;j2++)
		    			      sum+=(v1[j2]*v2[j2]);
		    		      for (int j=0;j<v2.length;j++)
		    		       v2[j]=v2[j]-(v1[j]*sum);
		    		       nrmv2=MatrixUtil.norm(v2);
		    		       if (nrmv2>1e-6)
		    		       {
			    		      for (int k=0; k<v2.length; k++)
		    			        v2[k]=v2[k]/nrmv2;
		    			      // concatenate directions
 			    		      Z[1]=v2.clone();
						}

						}
		      }
		      // With one direction the reduced problem is 1x1.
		      if (Z[1]==null)
		    	  Z=new double[][]{Z[0]}; // only one direction
	    }  
	   
		  
					Matrix Zm=new Matrix(Z);
		 
					// Reduced model Hessian Z*(DM*H'*H*DM + DG)*Z'
					double[][] MM=new double[Z.length][Z.length];
					// MM is symmetric, so only the upper triangle is computed and then mirrored.
					for (int j=0; j<Z.length; j++)
					{
						double[] W=new double[n];
						for (int i=0; i<n; i++)
							W[i]=DM[i]*Z[j][i];
						W=new Matrix(H).transpose().times(new Matrix(H).times(new Matrix(W,n))).getColumnPackedCopy();
						for (int k=0; k<=j; k++)
						{
							for (int i=0; i<n; i++)
								MM[k][j]+=Z[k][i]*(DM[i]*W[i]+DG[i]*Z[j][i]);
							MM[j][k]=MM[k][j];
						}
					}
		 
		  double[] rhs=Zm.times(new Matrix(grad,n)).getColumnPackedCopy();
		  
		  double[] st=trust(rhs,MM,delta);
		  double[] ss=Zm.transpose().times(new Matrix(st,st.length)).getColumnPackedCopy();
		  
		  
		  double[] s=new double[n];
		  for (int i=0; i<n; i++)
			  s[i] = Math.abs(D1[i])*ss[i];

	  	  
		 //  Limit the maximum stepsize to keep the iterates interior to the bounds
		  
		  double[] ssave=s.clone();
		  double[] sssave=ss.clone();
		  double[] stsave=st.clone();

		  for (int i=0; i<n; i++)
			  if ((Double.isNaN(s[i])))
				  {
				  }
				  else
					  {
					  }
		
		 double alpha=1;
		 double  mdis;
		 double mmdis = 1;
		  int ipt=-1;

		  // dis is the step fraction that reaches the bound lying in the direction of s[i];
		  // infinite bounds give an infinite dis. For example, s=2 with the upper bound 1 away
		  // gives dis=0.5, and theta=0.95 then gives alpha=0.475. ipt==-1 lets the first nonzero
		  // entry replace the initial mmdis.
		  for ( int i=0; i<n; i++)
		  {
			  if (Math.abs(s[i])>0)
			  {
			  double dis=Math.max((u[i]-x[i])/s[i],(l[i]-x[i])/s[i]);
			  if ((dis<mmdis) | (ipt==-1))
			  {
			      mmdis=dis;
				  ipt=i;
			  }
				   mdis=theta*mmdis;
				   alpha=Math.min(1,mdis);
			  }
		  }
	   				  
	   // Scale s, st and ss by alpha
		  
		  for (int i=0; i<n;i++)
		  {
			  s[i]=s[i]*alpha;
			  ss[i]=ss[i]*alpha;
		  }
		  for (int i=0; i<st.length;i++)
			  st[i]=st[i]*alpha;

		  // compute quadratic model value
		double[] MMst=new Matrix(MM).times(new Matrix(st,st.length)).getColumnPackedCopy();

		qpval1=0.0;
	    for (int i=0; i<st.length; i++)
	    	qpval1+=(rhs[i]*st[i])+(0.5*st[i]*MMst[i]);
	    
	    // Now try a step along the scaled gradient direction
	  
	 if (n>1)
	 {
		 qpval3=Double.POSITIVE_INFINITY;

	    for (int i=0; i<n; i++)
	    	sssave[i]=sssave[i]*mmdis;
	    
	    if (MatrixUtil.norm(sssave)<(0.9*delta))
	    {
	        double[] r=new double[n];
	        double[] nx=new double[n];
	        
	        for (int i=0; i< n; i++)
	        {	
	        r[i]=mmdis*ssave[i];
	        nx[i]=x[i]+r[i];
	        }

	      {
	        for (int i=0; i<n; i++)
	        	stsave[i]=stsave[i]*mmdis;
	      }
	    }
	    
	    
	    double gnorm=MatrixUtil.norm(grad);
		 double[] ZZ=grad.clone();
		 if (gnorm!=0)
		 { 
			 for (int i=0; i<n; i++)
				 ZZ[i]=ZZ[i]/gnorm;
		 }
	  
			  double[] W=new double[n];
			  for (int i=0; i<n; i++)
				  W[i]=DM[i]*ZZ[i];
			  double[] Wj=new Matrix(H).transpose().times(new Matrix(H)
					  .times(new Matrix(W,n))).getColumnPackedCopy();
			  MM=new double[1][1];
			  for (int i=0; i<n; i++)
				  MM[0][0]+=ZZ[i]*(DM[i]*Wj[i]+DG[i]*ZZ[i]);
		  
		rhs=new Matrix(ZZ,n).transpose().times(new Matrix(grad,n)).getColumnPackedCopy();
		  st=trust(rhs,MM,delta);

		  double[] ssg=new Matrix(ZZ,n).times(new Matrix(st,1)).getColumnPackedCopy();
		  
		  double[] sg=new double[n];
		  for (int i=0; i<n; i++)
			  sg[i] = Math.abs(D1[i])*ssg[i];
			  
		  for (int i=0; i<n; i++)
			  if ((Double.isNaN(sg[i])))
				  {
				  }
				  else
					  {
					  }
		
		 alpha=1;
	   
	   for ( int i=0; i<n; i++)
		  {  mdis=Double.POSITIVE_INFINITY;
			  if (Math.abs(sg[i])>0)
			  {
			  double dis=Math.max((u[i]-x[i])/sg[i],(l[i]-x[i])/sg[i]);
			      mdis=Math.min(dis, mdis);
				   mdis=theta*mdis;
				   alpha=Math.min(1,mdis);
			  }
		  }
	   
	   for (int i=0; i<n;i++)
		  {
			  sg[i]=sg[i]*alpha;
              ssg[i]=ssg[i]*alpha;
		  } 
	   	  for (int i=0; i<st.length;i++)
		  { 
	   		  st[i]=st[i]*alpha;
		  }

		  // compute quadratic model value
		MMst=new Matrix(MM).times(new Matrix(st,st.length)).getColumnPackedCopy();

		qpval2=0f;
	    for (int i=0; i<st.length; i++)
	    	qpval2+=(rhs[i]*st[i])+(0.5*st[i]*MMst[i]);
	    // Take the scaled gradient step if its model value is the lowest
	    if (qpval2<=Math.min(qpval1,qpval3))
	    	return new double[][]{sg,ssg,{qpval2}};
	 }
	 return new double[][]{s,ss,{qpval1}};
	    }
	
private double [] trust(double[] g, double[][] H, double delta) {
	
	double tol = (-2);
	double tol2 = (-14);
	int key=0;
	int itbnd = 50;
	double lambda = 0;
	int posdef=0;
	
	int n = g.length;
	double[] coeff = new double[n];
	EigenvalueDecomposition eig = (new Matrix(H)).eig(); 
	double[] alpha = null;
	int count = 0;
	
	// Eigenvalues of the model Hessian and the index of the smallest one
	double[] eigval = new double[n]; 
	double mineig = Double.POSITIVE_INFINITY;
	int jmin = 0;
	for (int i = 0; i < n; i++)
	{
		eigval[i] = eig.getD().get(i, i);
		if (eigval[i] < mineig)
		{
			mineig = eigval[i];
			jmin = i;
		}
	}
	
	// alpha holds -g in the eigenvector basis; coefficient i of the step is
	// alpha[i]/(eigval[i]+lambda).
	alpha =(((eig.getV()).transpose()).times(new Matrix(g, n)).times(-1)).getColumnPackedCopy();
	// A zero component is mapped to +1 so the hard-case fill has a direction.
	double sig = nonzerosign(alpha[jmin]);
	double[] s = null;
	double laminit = 0.0;
	// Is the model Hessian positive definite?
	if (mineig > 0) 
		{
		// Newton step: solve H*s = -g in the eigenvector basis
		for (int i = 0; i < n; i++)
		{
			coeff[i] = alpha[i] / (eigval[i]);
		}
		lambda = 0;
		s = eig.getV().times(new Matrix(coeff, n)).getColumnPackedCopy();
		posdef = 1;
		// A Newton step up to 20% longer than delta is still accepted.
		if (MatrixUtil.norm(s)<=1.2*delta) 
			{
			// can take the full Newton step
			key = 1;
			} 
		} 
	else 
		{
		// Starting lambda at -mineig keeps every eigval+lambda positive during the bisection.
		laminit = (-mineig);
		posdef = 0;
		}
	if (key == 0)
		{
		// Step on the boundary: ||s(lambda)|| = delta, found by bisection on lambda > laminit;
		// ||s|| falls as lambda grows and is at most delta at laminit + ||g||/delta
		double lo = laminit;
		double hi = laminit + MatrixUtil.norm(g) / delta;
		for (count = 0; count < 2 * itbnd && hi - lo > eps * hi; count++)
			{
			lambda = 0.5 * (lo + hi);
			for (int i = 0; i < n; i++)
				coeff[i] = alpha[i] / (eigval[i] + lambda);
			if (MatrixUtil.norm(coeff) > delta)
				lo = lambda;
			else
				hi = lambda;
			}
		lambda = hi;
		for (int i = 0; i < n; i++)
			coeff[i] = (eigval[i] + lambda == 0) ? 0 : alpha[i] / (eigval[i] + lambda);
		double nrms = MatrixUtil.norm(coeff);
		// Hard case: fill up to the boundary along the eigenvector of the smallest eigenvalue
		if (nrms < 0.8 * delta)
			coeff[jmin] += sig * Math.sqrt(delta * delta - nrms * nrms);
		s = eig.getV().times(new Matrix(coeff, n)).getColumnPackedCopy();
		}
	
	double[] Hs = new Matrix(H).times(new Matrix(s, n)).getColumnPackedCopy();
	double val = 0;
	for (int i = 0; i < n; i++)
		val += g[i] * s[i] + 0.5 * s[i] * Hs[i];

	return s;
		
}

	
	/**
	 * Results come back through p, which is filled in place and must start at zero because each
	 * step adds to it. The return value is 1 unless a direction of non-positive curvature was met.
	 */
	private int pcgr(double[] g,double[][] H,double tol,int kmax,int n,double[] DM,double[] DG,double[] p,double[][] R,double[] v1)
	{
		int k=0;
		
       double[] r=new double[n];
       for (int i=0; i<r.length; i++)
    	   r[i] = -g[i];
       
       // Apply the preconditioner
       double[] z=preproj(r,R);
       double znrm=MatrixUtil.norm(z);
       // The stopping tolerance is relative to the first preconditioned residual.
       double stoptol=tol*znrm;
       
       double inner2=0;
	   double inner1=0;
	   
       for (int i=0; i<n; i++)
    	   inner1+=r[i]*z[i];
       
       int posdef=1;
       kmax = Math.max(kmax, 1);
       double[] d=z.clone();
       double beta =0;
       double alpha=0;
      
       for (k=0; k<(kmax);k++)
       {
	       // construct direction
	       if (k!=0)
	       {
	    	   beta=inner1/inner2;
	    	   for (int i=0; i<d.length;i++)
	    	       d[i]= z[i]+(beta*d[i]);
	       }
	   //	Form product of the scaled normal matrix with d.
	       double[] ww=new double[n];
           for (int i=0;i<n;i++)
        	   ww[i]=DM[i]*d[i];
	       double[] w=new Matrix(H).transpose().times(new Matrix(H).times(new Matrix(ww,n))).getColumnPackedCopy();
	       for (int i=0;i<n;i++)
	    	   ww[i]=(DM[i]*w[i]+DG[i]*d[i]);
           

	// Negative curvature test.
		   double denom=0;
		   for (int i=0; i<n; i++)
			   denom+=(d[i]*ww[i]);
		   
		   // Non-positive curvature along d stops the iteration. The unit direction replaces p and
		   // posdef is set to 0.
		   if (denom<=0)
		   {
 
			   double dnorm=MatrixUtil.norm(d);
			   
	// Enter here if Hessian is thought to be indefinite.			   
			   if (dnorm==0)
				   p=d.clone();
			   else
				   for (int i=0; i<n; i++)
					   p[i]=d[i]/dnorm;
			           
			   posdef = 0;
			   break;
		   }
	//  Update.
		   alpha=inner1/denom;
	
		   for (int i=0; i<n; i++)
		   {
		     p[i]+=(alpha*d[i]);
		     r[i]-=(alpha*ww[i]);
		   }
		   z=preproj(r,R);
		   
		   if (MatrixUtil.norm(z)<=stoptol)
			   break;
		   
		   inner2=inner1;
		   inner1=0;
		   for (int i=0; i<n; i++)
			   inner1+=r[i]*z[i];
       }
       v1=p.clone();
		return posdef;
       
	}
	 
	private  double[] preproj(double[] r,double[][] RPCMTX)
    {  
		  double[] wbar=new Matrix(RPCMTX).transpose().solve(new Matrix(r,r.length)).getColumnPackedCopy();
		  
		    return new Matrix(RPCMTX).solve(new Matrix(wbar,wbar.length)).getColumnPackedCopy();
 
    }
private double[][] aprecon(double[][] A,int nfun,int nvar,double[] DM,double[] DG)
	{
  int i,j;
  double mdiag;
  double lambda;
  
  // Stacking A*DM over diag(sqrt(DG)) makes R'R equal DM*A'*A*DM + diag(DG), the scaled normal
  // matrix that pcgr multiplies by.
  double[][] TM=new double[nfun+nvar][nvar];
  for (i=0; i<nfun; i++)
  {
	  for (j=0; j<nvar; j++)
        TM[i][j]=A[i][j]*DM[j];
  }
  for (i=0; i<nvar; i++)
    TM[nfun+i][i]=Math.sqrt(DG[i]);
  
  new Matrix(TM).qr();
  double[][] RPCMTX=new Matrix(TM).qr().getR().getArrayCopy();

  mdiag=Math.abs(RPCMTX[0][0]);
  for (i=1; i<RPCMTX.length; i++)
  {
     mdiag=Math.min(mdiag,Math.abs(RPCMTX[i][i]));
  }
  lambda=1;
  // Shift the diagonal until the factor is well conditioned
  while (mdiag<sqrtEps)
  {
    for (i=0; i<nvar; i++)
    {
      TM[nfun+i][i]=Math.sqrt(DG[i])+lambda;
      lambda=4*lambda;
    }
     RPCMTX=new Matrix(TM).qr().getR().getArrayCopy();
     mdiag=Math.abs(RPCMTX[0][0]);
     for (i=1; i<RPCMTX.length; i++)
     {
        mdiag=Math.min(mdiag,Math.abs(RPCMTX[i][i]));
     }
  }
 // returns upper triangular matrix
  return RPCMTX;
	
}
  
/**
 * The tests run in order and the first match sets msg and EXITFLAG. iter only advances when no
 * test fires.
 */
private boolean testConvergence(double[] gradF, double tolOpt, double relFactor, double trialSumSq, double[] step, double sumSq, int numFunEvals, int maxFunEvals, int maxIter) {

	boolean done = false;
	// First check convergence of gradient
	if (MatrixUtil.normInf(gradF) < (tolOpt * relFactor)) {
		msg = "Optimization terminated: the first-order optimality measure is less than 1e-4 times options.TolFun.";
		done = true;
		EXITFLAG = 1;
		}

	// step
	else if (MatrixUtil.norm(step) < 1e-6 * (sqrtEps + MatrixUtil.norm(XOUT))) {
		msg = "Optimization terminated: the magnitude of the search direction is less than options.TolX";
		done = true;
		EXITFLAG = 4;
	} else if (Math.abs(trialSumSq - sumSq) <= 1e-6 * sumSq)
	{
		msg = "Optimization terminated: the relative change in the sum-of-squares of the functions is less than options.TolFun";

		done = true;
		EXITFLAG = 3;

	} else if (numFunEvals > maxFunEvals) {
		msg = "Maximum number of function evaluations exceeded;\n increase options.MaxFunEvals";
		done = true;
		EXITFLAG = 0;
	} else if (iter > maxIter) {
		msg = "Maximum number of iterations exceeded;\n increase options.MaxIter";
		done = true;
		EXITFLAG = 0;

	} else {
		iter++;
		EXITFLAG = 0;	
		msg="";
	}
	return done; 

}

// Forward-difference approximation of the Jacobian; valx must hold the
// function values at xcurr
private double[][] sfdnls(double[] xcurr,double[] valx)
	{
	double[] alpha;
	int i,k,nfun,nvar;
	double xnrm;
	double[] x,y,v;

	 nvar=xcurr.length;
	 nfun=valx.length;
	 x=xcurr.clone();
	  
	 alpha=new double[nvar];
	 double[][] J= new double[nfun][nvar];
	 Arrays.fill(alpha, sqrtEps); // scaling
	  
	// fun is called once per variable. valx must be the values at xcurr.
	for (k=0; k<nvar; k++)
	 {
		 xnrm=MatrixUtil.norm(new double[]{x[k]});
		 xnrm= Math.max(xnrm,1); 
		alpha[k]*=xnrm; // STEP SIZE
		// The step is sqrtEps*max(|x_k|,1), clamped to [DiffMinChange, DiffMaxChange], and it is
		// always forward because alpha is positive. For x_k=-5 this gives about 7.45e-8; for
		// x_k=1e8 it is clamped to 0.1.
		alpha[k]=Math.signum(alpha[k])*Math.min(Math.max(Math.abs(alpha[k]),DiffMinChange),DiffMaxChange);
	    y=x.clone();
		y[k]=y[k]+alpha[k];
	    xcurr=y.clone();
        v = fun.feval(xcurr);
        
        for (i =0; i<nfun; i++)
			{
			J[i][k]=(v[i]-valx[i])/alpha[k];
			}
        		
    }
	return J;
	 
}

/**
 * Zero maps to +1.
 */
private double nonzerosign(double x) {
	double sign = Math.signum(x);
	if (sign == 0)
		sign = 1;
	return sign;
}

public Snls(IFunVec fun) 
{
		this.fun=fun;
}
		 
	public double[] getX()
	{
		return XOUT;
	}

    /**
     * This demo solves a two-equation system from (-5,-5) and prints the exit flag and the
     * solution.
     */
    public static void main(String[] args) throws SolverException
    {
    	class F implements IFunVec
    	{

    		@Override
    		public double[] feval(double[] x) 
    		{
    		    double  c = -1.0;
    		    double[] F = new double[2];

    		    F[0] = 2.0*x[0]  -   x[1] - Math.exp(c*x[0]);
    		    F[1] =  -x[0] + 2.0*x[1]  - Math.exp(c*x[1]);
    		    return F;
    		}

			@Override
			public double[] feval(double x) {
				return null;
			}
    	};
    	IFunVec foo=new F();
        Snls apa=new Snls(foo);
        int flag=apa.solve( new double[]{-5,-5});

        System.out.println("flag="+flag+" x1="+apa.getX()[0]+" x2="+apa.getX()[1]);
        
    }

}
