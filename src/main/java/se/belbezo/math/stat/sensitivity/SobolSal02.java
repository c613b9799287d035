package se.belbezo.math.stat.sensitivity;

import se.belbezo.math.common.ESamplingType;
import se.belbezo.math.stat.samp.SampUtil;
import se.belbezo.math.stat.samp.dist.Unif;

/**
* Sobol-Saltelli method for sensitivity analysis for a, possibly partitioned, vector of input parameters, based on the article
* "Making best use of model evaluations to compute sensitivity indices." by Saltelli et al. CPC 2002.
* <br/><br/>
* This implementation performs the same work as the class {@link se.belbezo.math.stat.sensitivity.SobolSaltelli},
* but allows for grouping variables, when investigating first-order sensitivity indices.
*<br/><br/>
* Example: Test with Ishigami function.
*<br/><br/>
* <pre>
* int p = 3;
* int n = 3072;
* SobolSal02 sobol = new SobolSal02(n, p, ESamplingType.LPTAU, new Long(2));
* double[][] X = sobol.getSample();
* double[] Y = new double[X[0].length];
* Unif unif = new Unif(-Math.PI, Math.PI);
* for (int i = 0; i < Y.length; i++) {
*   Y[i] = Math.sin(unif.inv(X[0][i])) + 7*Math.pow(Math.sin(unif.inv(X[1][i])),2) +
*   0.1*Math.pow(unif.inv(X[2][i]),4)*Math.sin(unif.inv(X[0][i]));
* }
* double[] s1 = sobol.getS1(Y);
* double[] st = sobol.getSt(Y);
* System.out.println("Sobol Simulation ");
* System.out.println(Y.length + " simulations, base sample " + n + "");
* System.out.println("S_1  " + s1[0] + " (0.3139)");
* System.out.println("S_2  " + s1[1] + " (0.4424)");
* System.out.println("S_3  " + s1[2] + " (0.0000)");
* System.out.println("St_1 " + st[0] + " (0.5574)");
* System.out.println("St_2 " + st[1] + " (0.4442)");
* System.out.println("St_3 " + st[2] + " (0.2410)");
*<br/><br/>
*   // Instead investigate the what happens if X_1 and X_3 where one variable
*int g = 2; // two groups
*sobol = new SobolSal02(n, g, ESamplingType.LPTAU, new Long(2), new int[]{0,1,0});
*X = sobol.getSample();
*Y = new double[X[0].length];
*unif = new Unif(-Math.PI, Math.PI);
*for (int i = 0; i < Y.length; i++) {
*  Y[i] = Math.sin(unif.inv(X[0][i])) + 7*Math.pow(Math.sin(unif.inv(X[1][i])),2) +
*  0.1*Math.pow(unif.inv(X[2][i]),4)*Math.sin(unif.inv(X[0][i]));
*}
*s1 = sobol.getS1(Y);
*st = sobol.getSt(Y);
*System.out.println("Sobol Simulation ");
*System.out.println(Y.length + " simulations, base sample " + n + "");
*System.out.println("S_1,3  " + s1[0] + " (0.5575)");
*System.out.println("S_2  " + s1[1] + " (0.4424)");
*System.out.println("St_1,3 " + st[0] + " (0.5575)");
*System.out.println("St_2 " + st[1] + " (0.4442)");
*<br/><br/>
*   // Instead investigate the what happens if X_1 and X_2 where one variable
*sobol = new SobolSal02(n, g, ESamplingType.LPTAU, new Long(2), new int[]{0,0,1});
*X = sobol.getSample();
*Y = new double[X[0].length];
*unif = new Unif(-Math.PI, Math.PI);
*for (int i = 0; i < Y.length; i++) {
*  Y[i] = Math.sin(unif.inv(X[0][i])) + 7*Math.pow(Math.sin(unif.inv(X[1][i])),2) +
*  0.1*Math.pow(unif.inv(X[2][i]),4)*Math.sin(unif.inv(X[0][i]));
*}
*s1 = sobol.getS1(Y);
*st = sobol.getSt(Y);
*System.out.println("Sobol Simulation ");
*System.out.println(Y.length + " simulations, base sample " + n + "");
*System.out.println("S_1,2  " + s1[0] + " (0.7423)");
*System.out.println("S_3  " + s1[1] + " (0.0167)");
*System.out.println("St_1,2 " + st[0] + " (0.976559)");
*System.out.println("St_3 " + st[1] + " (0.235310)");
*<br/><br/>
*   // Instead investigate the what happens if X_2 and X_3 where one variable
*sobol = new SobolSal02(n, g, ESamplingType.LPTAU, new Long(2), new int[]{0,1,1});
*X = sobol.getSample();
*Y = new double[X[0].length];
*unif = new Unif(-Math.PI, Math.PI);
*for (int i = 0; i < Y.length; i++) {
*  Y[i] = Math.sin(unif.inv(X[0][i])) + 7*Math.pow(Math.sin(unif.inv(X[1][i])),2) +
*  0.1*Math.pow(unif.inv(X[2][i]),4)*Math.sin(unif.inv(X[0][i]));
*}
*s1 = sobol.getS1(Y);
*st = sobol.getSt(Y);
*System.out.println("Sobol Simulation ");
*System.out.println(Y.length + " simulations, base sample " + n + "");
*System.out.println("S_2,3  " + s1[1] + " (0.4569)");
*System.out.println("S_1  " + s1[0] + " (0.3077)");
*System.out.println("St_2,3 " + st[1] + " (0.692607)");
*System.out.println("St_1 " + st[0] + " (0.550989)");
*</pre>
*   @see  se.belbezo.math.stat.sensitivity.SobolSaltelli
*/
public class SobolSal02 {
  /**
   * n is the base sample size: every block of the sample and of y is n runs long.
   */
  private int n;
  private int ngrps;
  /**
   * grps[i] is the group of variable i, so its length is the number of variables p, which may
   * exceed ngrps.
   */
  private int[] grps;
  private ESamplingType s;
  private Long seed;

  public SobolSal02( int n, int ngrps ) {
    this( n, ngrps, ESamplingType.MC );
  }
  public SobolSal02( int n, int ngrps, ESamplingType s ) {
    this( n, ngrps, s, null );
  }

  public SobolSal02( int n, int ngrps, ESamplingType s, Long seed ) {
    // With standard groups each variable is its own group, so ngrps is also the number of
    // variables.
    this( n, ngrps, s, seed, getStandardGrps(ngrps) );
  }
  private static int[] getStandardGrps(int ngrps) {
    int[] grps = new int[ngrps];
    for (int i=0; i<ngrps; i++) grps[i] = i;
    return grps;
  }
  /**
  * Creates a new sample generator instance for Sobol-Saltelli sampling. The ngrps first arguments are self explanatory.
  * @param grps All integer values between 0 and ngrps-1 must be represented
  */
  public SobolSal02( int n, int ngrps, ESamplingType s, Long seed, int[] grps ) {
    // grps is cloned so later changes to the caller's array cannot move variables between groups.
    this.n = n; this.ngrps = ngrps; this.s = s; this.seed = seed; this.grps = grps.clone();
    // getSample draws the LPTAU sample in 2*p dimensions, so more than 555 variables, or 1110
    // dimensions, are rejected here.
    if( s.equals(ESamplingType.LPTAU) && grps.length > 555 ) {
      throw new IllegalArgumentException("sobolsal02:toolargedimension");
    }
  }
  public int getSampleSize() {
    return getSampleSize(n, ngrps);
  }
  public static int getSampleSize( int n, int ngrps ) {
    // One block for sample A, one for B and one per group: n=3072 and ngrps=3 give 3072*5 = 15360
    // runs.
    return n * ( ngrps + 2 );
  }
  /**
  * Get the [tex]p \times n[/tex] sample, over which to perform the simulation.
  * Here [tex]p[/tex] is the number of elements of <i>grps</i> and the columnwise order is <br/>
  * <b>column 1:  </b> [tex]z_1, z_2, \ldots, z_n[/tex]<br/>
  * <b>column 2:  </b> [tex]v_1, v_2, \ldots, v_n[/tex]<br/>
  * <b>column 1+k:</b> [tex]b_1, b_2, \ldots, b_n[/tex]<br/>
  * where column 1 and 2 correspond to samples "A" and "B" respectively, while for 1+k, where [tex]k[/tex] enumerates the E<sup>th</sup>
  * element of <i>grps</i>, [tex]b[/tex] is the corresponding column in A but out of sample B. Formulated as Matlab code:<br/>
<pre>
b_i_k = A;
b_i_k(:, grps == k - 1) = B(:,grps == k - 1);
</pre>
  * To calculate the first order sensitivity indices one can use the respectve compuations for an [tex]n[/tex] dimensional vector [tex]v = f(z)[/tex]
  * and a [tex]p \times n[/tex] sample:
<pre>
S_j = v' * (b_i_j - z)/n / var(v);
</pre>
  */
  public double[][] getSample() {
    // Seeding before each draw makes the same seed give the same sample on every call.
    SampUtil.setSeed(seed);
    int p = grps.length;
    double[][] X = (double[][])null;
    // X has 2*p rows of n values: rows 0..p-1 serve as sample A and rows p..2p-1 as sample B.
    switch (s) {
      case LHS:
        X = SampUtil.lhsrand( n, 2*p ); // Random Latin Hypercube sample
        break;
      case LPTAU:
        X = SampUtil.lptaurand( n, 2*p ); // LPTAU sample
        break;
      case MC:
        X = SampUtil.rand( n, 2*p ); // MC sample
      default:
    }// switch
    // Row i is variable i: runs 0..n-1 take A, runs n..2n-1 take B, and block k+2, runs (k+2)*n to
    // (k+3)*n-1, belongs to group k.
    double[][] r = new double[p][n*(ngrps+2)];
    for (int i=0; i<p; i++) {
      // Assign b_i_j
      int gi = grps[i];
      // Every group block starts as a copy of B; this must run before the loop below puts A's
      // values into block gi+2, or they would be overwritten.
      for (int j=2*n; j<n*(ngrps+2); j++) r[i][j] = X[i+p][j % n]; // Will be b[i][j]
      for (int j=0; j<n; j++) {
        r[i][j] = X[i][j]; // Will be a[i][j]
        r[i][j+n] = X[i+p][j]; // Will be b[i][j]
        // In block k+2 the variables of group k thus carry A's values and all others B's. A group
        // id outside 0..ngrps-1 writes into the A or B block or past the end of r.
        r[i][j+(gi+2)*n]  = X[i][j]; // Will be b_i_j
      }
    }
    return r;
  }
  /**
  *
  * @param y <i>y</i> is a vector whose results are arranged as that from {@link #getSample getSample}
  * @return  Returns a ngrps &#215; 1 vector of first order sensitivities based on the array of results from running the model.
  */
  public double[] getS1(double[] y) {
    // y must hold at least n*(ngrps+2) values in the run order of getSample.
    double[] s1 = new double[ngrps];

    // f02 becomes the squared mean and V the variance of y over the 2n runs of A and B only.
    double f02 = 0; double V = 0;
    for (int i=0; i<n; i++) {
      f02 += ( y[i] + y[i+n] );
      V   += ( y[i]*y[i] + y[i+n]*y[i+n] );
    }
    f02 = Math.pow( f02/(2*n),2 );
    // If y is constant over those runs, V is zero and every index comes out NaN or infinite.
    V   = V/(2*n) - f02;

    for (int i=0; i<ngrps; i++) {
      for (int j=0; j<n; j++) {
        // Block i+2 shares only group i's values with A, so the mean product with y_A, less f02,
        // estimates the variance due to group i alone.
        s1[i] += y[j]*y[j+(i+2)*n];
      }
      s1[i] = (s1[i]/n - f02)/V;
    }
    return s1;
  }
  /**
  *
  * @param y <i>y</i> is a vector whose results are arranged as that for {@link #getSample getSample}
  * @return  Returns a ngrps &#215; 1 vector of total order sensitivities which measures the contribution to the output variance of the <i>i</i>:th factor,
  * including all its interactions with other factors.
  */
  public double[] getSt(double[] y) {
    double[] st = new double[ngrps];

    // The same f02 and V as in getS1.
    double f02 = 0; double V = 0;
    for (int i=0; i<n; i++) {
      f02 += ( y[i] + y[i+n] );
      V   += ( y[i]*y[i] + y[i+n]*y[i+n] );
    }
    f02 = Math.pow( f02/(2*n),2 );
    V   = V/(2*n) - f02;

    for (int i=0; i<ngrps; i++) {
      for (int j=0; j<n; j++) {
        // Block i+2 shares every variable outside group i with B, so this estimates the variance
        // from all but group i; one minus its share is group i's total index.
        st[i] += y[j+n]*y[j+(i+2)*n];
      }
      st[i] = 1 - (st[i]/n - f02)/V;
    }
    return st;
  }

  /**
   * Demo on the Ishigami function; the number in parentheses is printed beside each estimate for
   * comparison.
   */
  public static void main(String[] args) {
    int p = 3;
    int n = 3072;
    SobolSal02 sobol = new SobolSal02(n, p, ESamplingType.LPTAU, new Long(2));
    double[][] X = sobol.getSample();
    double[] Y = new double[X[0].length];
    Unif unif = new Unif(-Math.PI, Math.PI);
    // Sample values are passed through unif.inv for inputs on (-π, π); Y holds n*(p+2) = 15360
    // runs.
    for (int i=0; i<Y.length; i++) Y[i] = Math.sin(unif.inv(X[0][i]))
              + 7*Math.pow(Math.sin(unif.inv(X[1][i])),2)
              + 0.1*Math.pow(unif.inv(X[2][i]),4)*Math.sin(unif.inv(X[0][i]));

    double[] s1 = sobol.getS1(Y); double[] st = sobol.getSt(Y);
    System.out.println( "Sobol Simulation " );
    System.out.println( Y.length + " simulations, base sample " + n + "" );
    System.out.println( "S_1  " + s1[0] + " (0.3139)" ); System.out.println( "S_2  " + s1[1] + " (0.4424)" );
    System.out.println( "S_3  " + s1[2] + " (0.0000)" );
    System.out.println( "St_1 " + st[0] + " (0.5574)" ); System.out.println( "St_2 " + st[1] + " (0.4442)" );
    System.out.println( "St_3 " + st[2] + " (0.2410)" );
    int g = 2; // investigate the what happens if X_1 and X_3 where one variable
    // Groups {0,1,0} put X_1 and X_3 in group 0; the sample keeps three variable rows, so the
    // model still reads X[0..2].
    sobol = new SobolSal02(n, g, ESamplingType.LPTAU, new Long(2), new int[]{0,1,0});
    X = sobol.getSample();
    Y = new double[X[0].length];
    unif = new Unif(-Math.PI, Math.PI);
    for (int i=0; i<Y.length; i++) Y[i] = Math.sin(unif.inv(X[0][i]))
              + 7*Math.pow(Math.sin(unif.inv(X[1][i])),2)
              + 0.1*Math.pow(unif.inv(X[2][i]),4)*Math.sin(unif.inv(X[0][i]));
    s1 = sobol.getS1(Y); st = sobol.getSt(Y);
    System.out.println( "Sobol Simulation " );
    System.out.println( Y.length + " simulations, base sample " + n + "" );
    System.out.println( "S_1,3  " + s1[0] + " (0.5575)" ); System.out.println( "S_2  " + s1[1] + " (0.4424)" );
    System.out.println( "St_1,3 " + st[0] + " (0.5575)" ); System.out.println( "St_2 " + st[1] + " (0.4442)" );

    // Instead investigate the what happens if X_1 and X_2 where one variable
    g = 2;
    sobol = new SobolSal02(n, g, ESamplingType.LPTAU, new Long(2), new int[]{0,0,1});
    X = sobol.getSample();
    Y = new double[X[0].length];
    unif = new Unif(-Math.PI, Math.PI);
    for (int i=0; i<Y.length; i++) Y[i] = Math.sin(unif.inv(X[0][i]))
              + 7*Math.pow(Math.sin(unif.inv(X[1][i])),2)
              + 0.1*Math.pow(unif.inv(X[2][i]),4)*Math.sin(unif.inv(X[0][i]));
    s1 = sobol.getS1(Y); st = sobol.getSt(Y);
    System.out.println( "Sobol Simulation " );
    System.out.println( Y.length + " simulations, base sample " + n + "" );
    System.out.println( "S_1,2  " + s1[0] + " (0.7423)" );    System.out.println( "S_3  " + s1[1] + " (0.0167)" );
    System.out.println( "St_1,2 " + st[0] + " (0.976559)" );  System.out.println( "St_3 " + st[1] + " (0.235310)" );

    // Instead investigate the what happens if X_2 and X_3 where one variable
    g = 2;
    sobol = new SobolSal02(n, g, ESamplingType.LPTAU, new Long(2), new int[]{0,1,1});
    X = sobol.getSample();
    Y = new double[X[0].length];
    unif = new Unif(-Math.PI, Math.PI);
    for (int i=0; i<Y.length; i++) Y[i] = Math.sin(unif.inv(X[0][i]))
              + 7*Math.pow(Math.sin(unif.inv(X[1][i])),2)
              + 0.1*Math.pow(unif.inv(X[2][i]),4)*Math.sin(unif.inv(X[0][i]));
    s1 = sobol.getS1(Y); st = sobol.getSt(Y);
    System.out.println( "Sobol Simulation " );
    System.out.println( Y.length + " simulations, base sample " + n + "" );
    // Group 1 is {X_2, X_3} here, so s1[1] is printed first.
    System.out.println( "S_2,3  " + s1[1] + " (0.4569)" );    System.out.println( "S_1  " + s1[0] + " (0.3077)" );
    System.out.println( "St_2,3 " + st[1] + " (0.692607)" );  System.out.println( "St_1 " + st[0] + " (0.550989)" );

  }

}
