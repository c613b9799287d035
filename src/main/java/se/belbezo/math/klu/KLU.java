package se.belbezo.math.klu;

import se.belbezo.math.umfpack.UMF;

/** Sparse LU solver with KLU's choices: column ordering by AMD of A+A' and a pivot tolerance of 0.001.
 */
public class KLU extends UMF {
    public KLU() {
        super(1, 0.001);
    }
}
