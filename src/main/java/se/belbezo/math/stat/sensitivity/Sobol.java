/*
 * Estimates variance-based sensitivity indices of a model output with respect to groups of input
 * variables. getSample draws two independent base samples, X1 and X2, of n points each. It lays
 * out one row per input variable as a sequence of n-wide blocks: X1, X2, one block per group, and
 * one block per group combination of size 2 up to k. The caller evaluates the model at every
 * column and passes the outputs, in the same column order, to getS1, getSt and getSi, which read
 * the blocks purely by position. The seed, skip and leap setters take effect on the next getSample
 * call.
 */
package se.belbezo.math.stat.sensitivity;

import java.util.LinkedHashMap;
import java.util.Map;

import se.belbezo.math.common.Arithmetic;
import se.belbezo.math.common.Combinations;
import se.belbezo.math.common.ESamplingType;
import se.belbezo.math.stat.samp.SampUtil;
import se.belbezo.math.stat.samp.dist.Unif;

public class Sobol {
  /**
   * Points per block; every estimator divides by n - 1, so n must be at least 2.
   */
  private final int n;
  private final int ngrps;
  /**
   * Group index of each input variable, one entry per sampled row; each value must lie in
   * 0..ngrps-1 because it selects the single-group block that copies X1.
   */
  private final int[] grps;
  /**
   * Highest interaction order; blocks are built for group combinations of size 1 up to k.
   */
  private final int k;
  private final ESamplingType s;
  /**
   * Handed to SampUtil.setSeed at the start of each getSample call.
   */
  private Long seed;
  /**
   * skip and leap reach only the LPTAU generator in getSample.
   */
  private Long skip = new Long(1);
  private int leap = 0;

  public Sobol(int n, int ngrps) {
    this(n, ngrps, 1);
  }

  public Sobol(int n, int ngrps, int k) {
    this(n, ngrps, k, ESamplingType.MC);
  }

  public Sobol(int n, int ngrps, int k, ESamplingType s) {
    this(n, ngrps, k, s, getStandardGrps(ngrps));
  }

  private static int[] getStandardGrps(int ngrps) {
    int[] grps = new int[ngrps];
    for (int i = 0; i < ngrps; i++) {
      grps[i] = i;
    }
    return grps;
  }

  /**
   * The groups array is cloned, so later changes to the caller's array cannot alter the layout;
   * with LPTAU, more than 555 groups is rejected.
   */
  public Sobol(int n, int ngrps, int k, ESamplingType s, int[] grps) {
    this.n = n;
    this.ngrps = ngrps;
    this.k = k;
    this.s = s;
    this.grps = grps.clone();
    if (s.equals(ESamplingType.LPTAU) && ngrps > 555) {
      throw new IllegalArgumentException("sobol:toolargedimension");
    }
  }

  public Long getSkip() {
    return skip;
  }

  public void setSkip(Long skip) {
    this.skip = skip;
  }

  public int getLeap() {
    return leap;
  }

  public void setLeap(int leap) {
    this.leap = leap;
  }

  public Long getSeed() {
    return seed;
  }

  public void setSeed(Long seed) {
    this.seed = seed;
  }

  public int getSampleSize() {
    return getSampleSize(n, ngrps, k);
  }

  /**
   * Columns per row of getSample: the two base blocks plus one block per group combination of size
   * 1..k. Example: n = 100, ngrps = 3, k = 2 gives 100 * (2 + 3 + 3) = 800. The product uses int
   * arithmetic and wraps if it exceeds Integer.MAX_VALUE.
   */
  public static int getSampleSize(int n, int ngrps, int k) {
    if (ngrps == 0) {
      return 0;
    }

    int samplesize = 0;
    for (int i = 1; i <= k; i++) {
      samplesize += Arithmetic.nChooseK(ngrps, i);
    }

    return n * (2 + samplesize);
  }

  public int getN() {
    return n;
  }

  /**
   * Number of input variables, which exceeds ngrps when several variables share a group.
   */
  public int getP() {
    return grps.length;
  }

  public int getNGroups() {
    return ngrps;
  }

  /**
   * @return A copy of the groups
   */
  public int[] getGroups() {
    return grps.clone();
  }

  public int getK() {
    return k;
  }

  public ESamplingType getS() {
    return s;
  }

  public double[][] getSample() {
    SampUtil.setSeed(seed);

    // Generate and return sample
    int p = grps.length;
    double[][] x1 = new double[p][];
    double[][] x2 = new double[p][];
    double[][] X = null;

    switch (s) {
      case MC:
        X = SampUtil.rand(n, 2 * p);
        break;
      case LHS:
        X = SampUtil.lhsrand(n, 2 * p);
        break;
      case LPTAU:
        X = SampUtil.lptaurand(n, 2 * p, skip, leap);
        break;
      default:
    }

    // The draw holds 2p rows of n values; the first p rows become X1 and the rest X2, so each
    // variable gets two independent sequences.
    for (int i = 0; i < p; i++) {
      x1[i] = X[i];
      x2[i] = X[i + p];
    }

    // Row i holds the value of variable i at every model evaluation point, one column per point.
    double[][] r = new double[p][getSampleSize()];

    for (int i = 0; i < p; i++) {
      // Get index of group, is actually not necessary, you could just increment
      // a number from 0 to ngrps. But this is for more significance
      int gi = grps[i];

      // Set the rest
      for (int j = 2 * n; j < n * (ngrps + 2); j++) {
        r[i][j] = x2[i][j % n];
      }

      for (int j = 0; j < n; j++) {
        // Set X1
        r[i][j] = x1[i][j];
        // Set X2
        r[i][j + n] = x2[i][j];
        // Set X_{-i} ( gi + 2 is starting position (after X1 and X2) )
        r[i][j + (gi + 2) * n] = x1[i][j];
      }

      // Higher-order blocks start after the two base blocks and the ngrps single-group blocks;
      // index advances by n per combination, in the order Combinations yields them.
      int index = n * (ngrps + 2);
      for (int j = 2; j <= k; j++) {
        Combinations combination = createCombinations(j);

        while (combination.hasMoreElements()) {
          Object[] combo = (Object[])combination.nextElement();
          boolean fromX1 = false;
          for (int ii = 0; ii < combo.length; ii++) {
            // Both sides are boxed to Integer, so equals compares the member with the variable's
            // group by value.
            if (combo[ii].equals(grps[i])) {
              fromX1 = true;
              break;
            }
          }

          // A variable takes its X1 values when its group belongs to the combination, and its X2
          // values otherwise.
          if (fromX1) {
            for (int j2 = 0; j2 < n; j2++) {
              r[i][index + j2] = x1[i][j2];
            }
          } else {
            for (int j2 = 0; j2 < n; j2++) {
              r[i][index + j2] = x2[i][j2];
            }
          }

          index += n;
        }
      }
    }

    return r;
  }

  /**
   * First-order index per group. Block i + 2 shares only group i's inputs with X1, so the mean
   * product of the X1 outputs with that block, minus the squared-mean estimate, measures group i's
   * share. That share is then divided by the variance of the X1 outputs.
   */
  public double[] getS1(double[] y) {
    double[] s1 = new double[ngrps];

    // Mean estimate of the X2 outputs
    double E2_hat = 0;

    E2_hat = 0;

    // Mean estimate of the X1 outputs
    double E1_hat = 0;

    // Variance estimate of the X1 outputs
    double V_hat = 0;

    for (int i = 0; i < n; i++) {
      E1_hat += y[i];
      E2_hat += y[i + n];
    }
    E1_hat /= n;
    E2_hat /= n;

    for (int i = 0; i < n; i++) {
      V_hat += Math.pow(y[i] - E1_hat, 2);
    }

    // Divide by n-1; is the estimate
    V_hat /= (n - 1);

    // The product of the two independent means serves as the squared output mean subtracted from
    // each cross moment.
    double E_hat2 = E1_hat * E2_hat;
    for (int i = 0; i < ngrps; i++) {
      double Ui = 0;
      for (int j = 0; j < n; j++) {
        // Block i + 2 starts at column n * (i + 2); for example, n = 100 and i = 0 read columns
        // 200..299.
        Ui += y[j] * y[j + n * (i + 2)];
      }

      Ui /= (n - 1);
      // S_Ei
      s1[i] = (Ui - E_hat2) / V_hat;
    }

    return s1;
  }

  /**
   * Total-effect index per group. Block i + 2 equals X2 except in group i, so its cross moment
   * with the X2 outputs measures the variance explained by all other groups, and one minus that
   * share is the total effect of group i. Mean and variance here come from the X2 block.
   */
  public double[] getSt(double[] y) {
    double[] st = new double[ngrps];
    // Calculate of all of X2
    // -------------------------------------------------------------------------
    // Mean estimate of the X2 outputs
    double E2_hat = 0;
    // Variance estimate of the X2 outputs
    double V_hat = 0;

    for (int i = 0; i < n; i++) {
      E2_hat += y[i + n];
    }
    E2_hat /= n;

    for (int i = n; i < 2 * n; i++) {
      V_hat += Math.pow(y[i] - E2_hat, 2);
    }
    // Divide by n-1; is the estimate
    V_hat /= (n - 1);
    // -------------------------------------------------------------------------

    // Quick multiplication of the two
    double E_hat2 = E2_hat * E2_hat;

    for (int i = 0; i < ngrps; i++) {
      double Unoti = 0;
      for (int j = 0; j < n; j++) {
        Unoti += y[j + n] * y[j + n * (i + 2)];
      }
      Unoti /= (n - 1);

      // S_TEi
      st[i] = 1 - (Unoti - E_hat2) / V_hat;
    }

    return st;
  }

  /**
   * Higher-order indices for combinations of size 2..k, in generation order. The keys are arrays,
   * which compare by identity, so read results by iterating the map rather than looking up a newly
   * built array.
   */
  public Map<Object[], Double> getSi(double[] y) {
    double[] s1 = getS1(y);

    Map<Object[], Double> si = new LinkedHashMap<Object[], Double>();
    Map<Object[], Double> sinotnorm = new LinkedHashMap<Object[], Double>();

    // Start of the higher order blocks
    int index = n * (ngrps + 2);

    double E1_hat = 0;
    for (int i = 0; i < n; i++) {
      E1_hat += y[i];
    }
    E1_hat /= n;

    // Variance estimate of the X1 outputs
    double V_hat_S1 = 0;

    for (int i = 0; i < n; i++) {
      V_hat_S1 += Math.pow(y[i] - E1_hat, 2);
    }
    // Divide by n-1; is the estimate
    V_hat_S1 /= (n - 1);

    for (int j = 2; j <= k; j++) {
      Combinations comb = createCombinations(j);
      while (comb.hasMoreElements()) {
        Object[] combo = (Object[])comb.nextElement();
        double Ecomb_hat = 0;
        // Variance estimate of the combination outputs
        double V_hat = 0;

        int pos = index;
        for (int i = 0; i < n; i++) {
          Ecomb_hat += y[i + pos];
        }

        Ecomb_hat /= n;

        // Quick multiplication of the two
        double E_hat2 = Ecomb_hat * Ecomb_hat;

        for (int i = 0; i < n; i++) {
          V_hat += Math.pow(y[i + pos] - Ecomb_hat, 2);
        }
        // Divide by n-1; is the estimate
        V_hat /= (n - 1);

        // Cross moment of the X1 outputs with this combination's block, which shares every member
        // group's inputs with X1.
        double Ucombi = 0;
        for (int ii = 0; ii < n; ii++) {
          Ucombi += y[ii] * y[index + ii];
        }

        Ucombi /= (n - 1);

        // Remove the first order effects of the combination members
        for (int ii = 0; ii < combo.length; ii++) {
          // Each member's first-order index is turned back into unnormalised variance via the X1
          // variance; negative estimates are clamped to zero so they cannot raise Ucombi.
          Ucombi -= Math.max(0, s1[(Integer)combo[ii]] * V_hat_S1);
        }

        // Remove effects of lower order sub-combinations
        for (Object[] key : si.keySet()) {
          if ((key.length < j) && (containsSet(key, combo))) {
            Ucombi -= Math.max(0, sinotnorm.get(key));
          }
        }

        // Normalised by this block's own variance; for example, Ucombi 2.5, E_hat2 2.0 and V_hat
        // 5.0 give 0.1.
        si.put(combo, (Ucombi - E_hat2) / V_hat);

        // The unnormalised value is kept so that larger combinations can subtract it in the loop
        // above.
        sinotnorm.put(combo, (Ucombi - E_hat2));

        index += n;
      }
    }

    return si;
  }

  /**
   * Create combinations of all groups
   * 
   * @param j the number of groups in the combinations
   * @return the combinations
   */
  private Combinations createCombinations(int j) {
    // Group indices 0..ngrps-1 are boxed as Integer, which the equals check in getSample and the
    // Integer casts in getSi and containsSet rely on.
    Object[] array = new Object[ngrps];
    for (int l = 0; l < ngrps; l++) {
      array[l] = l;
    }
    Combinations combination = new Combinations(array, j);
    return combination;
  }

  /**
   * True when a and b share no element, comparing Integer values.
   */
  private static boolean isEmptySetDiff(Object[] a, Object[] b) {
    for (int i = 0; i < a.length; i++) {
      for (int j = 0; j < b.length; j++) {
        if (((Integer)a[i]).intValue() == ((Integer)b[j]).intValue()) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * True when every element of set appears in bigSet, comparing Integer values; an empty set is
   * contained in any bigSet.
   */
  private static boolean containsSet(Object[] set, Object[] bigSet) {
    for (int i = 0; i < set.length; i++) {
      boolean in = false;
      // Loop through small set and return false if not in big set
      for (int j = 0; j < bigSet.length && !in; j++) {
        if (((Integer)set[i]).intValue() == ((Integer)bigSet[j]).intValue()) {
          in = true;
        }
      }
      if (!in) {
        return false;
      }
    }

    return true;
  }

  /**
   * Example run printing the estimated indices next to reference values
   */
  public static void main(String[] args) {
    // Three groups with k = 3 give 20000 * (2 + 3 + 3 + 1) = 180000 sample points, so Y gets that
    // many outputs.
    int p = 3;
    int n = 20000;
    int k = 3;

    Sobol sobol = new Sobol(n, p, k, ESamplingType.LPTAU);
    sobol.setSkip((long)0);
    sobol.setLeap(0);
    sobol.setSeed((long)1);

    double[][] X = sobol.getSample();

    double[] Y = new double[X[0].length];

    Unif unif1 = new Unif(-3.14, 3.14);
    Unif unif2 = new Unif(-3.14, 3.14);
    Unif unif3 = new Unif(-3.14, 3.14);

    // Each row's unit value is mapped through its Unif's inv onto [-3.14, 3.14] before the model
    // is evaluated at every sample column.
    for (int i = 0; i < Y.length; i++) {
      Y[i] = Math.sin(unif1.inv(X[0][i])) + 7 * Math.pow(Math.sin(unif2.inv(X[1][i])), 2) + 0.1 * Math.pow(unif3.inv(X[2][i]), 4)
             * Math.sin(unif1.inv(X[0][i]));
    }

    double[] s1 = sobol.getS1(Y);
    double[] st = sobol.getSt(Y);
    Map<Object[], Double> si = sobol.getSi(Y);

    System.out.println("Sobol Simulation ");
    System.out.println(Y.length + " simulations");
    System.out.println("20000 samples");
    // Each estimate is printed beside the value in parentheses for comparison.
    System.out.println("S_1  " + s1[0] + " (0.3139)");
    System.out.println("S_2  " + s1[1] + " (0.4424)");
    System.out.println("S_3  " + s1[2] + " (0.0000)");
    System.out.println("St_1 " + st[0] + " (0.5574)");
    System.out.println("St_2 " + st[1] + " (0.4442)");
    System.out.println("St_3 " + st[2] + " (0.2410)");
    for (Object[] key : si.keySet()) {
      System.out.print("S_");
      for (int i = 0; i < key.length; i++) {
        System.out.print((1 + (Integer)key[i]) + "");
      }
      System.out.println(" " + si.get(key));
    }
  }
}
