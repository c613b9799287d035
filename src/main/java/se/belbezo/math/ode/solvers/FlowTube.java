package se.belbezo.math.ode.solvers;

import java.util.Arrays;

/**
 * Explicit finite-difference transport of a chain of substances along one tube: advection,
 * dispersion and first-order decay, where each substance after the first gains what the previous
 * one loses to decay.
 */
public class FlowTube {

	// velocity
	double v;
	// thickness of tube
	double ht;
	// tube cross section square
	double st;
	// degradation rates of substances
	double[] lam;

	// concentrations of substances at spatial points
	double[] cj;
	// resulting concentrations of substances at spatial points
	double[] cj1;
	// vector of retardation factors for substances
	double[] R;
	// vector of real substance velocities in porous media
	double[] ve;
	// vector of dispersion coefficients for porous media
	double[] de;
	// number of spatial points by x coordinate
	int nx;
	// step on x coordinate
	double hx;
	// recommended time step
	double tay_st;
	// numerical time step for calculation
	double tay_num;
	// number of substances
	int n_rncl;

	/**
	 * 
	 * 
	 * @param v
	 *            - fluid velocity relative to the flow tube
	 * @param alfa
	 *            - dispersiveness
	 * @param ro
	 *            - soil density
	 * @param por
	 *            - soil porosity
	 * @param Lt
	 *            - length of flow tube
	 * @param ht
	 *            - thickness of flow tube
	 * @param st
	 *            - cross-section of flow through flow tube
	 * @param n_accur
	 *            - degree of approximation accuracy
	 * @param kd
	 *            - distribution factors of substances
	 * @param lam
	 *            - rates of substances degradation in soil (stationary)
	 * @param c0
	 *            - initial concentrations of substances
	 */
	public FlowTube(double v, double alfa, double ro, double por, double Lt,
			double ht, double st, int n_accur, double[] kd, double[] lam,
			double[] c0) {

		// copy in parameters
		this.ht = ht;
		this.st = st;
		this.v = v;
		if (lam != null) {
			this.lam = lam.clone();
		} else {
			// With no lam all rates are zero; the chain check below then divides a positive R by
			// zero, gets +Infinity and never tightens tay_st.
			this.lam = new double[kd.length];
		}
		n_rncl = kd.length;
		R = new double[n_rncl];
		ve = new double[n_rncl];
		de = new double[n_rncl];

		// fill the arrays
		for (int i = 0; i < n_rncl; i++) {
			// Example from main: kd = 0 gives R = 1, then ve = 0.5/0.25 = 2 and de = 0.5*0.5/0.25
			// = 1.
			R[i] = 1 + ro / por * kd[i];
			ve[i] = v / (por * R[i]);
			de[i] = alfa * v / (por * R[i]);
		}

		// maximal spatial step for splitting the flow tube by x
		double hmin;
		// Example from main: hmin = 2*0.5/10 = 0.1, nx = 10/0.1 + 1 = 101, hx = 10/100 = 0.1.
		hmin = 2 * alfa / n_accur;

		// number of spatial points, at least 6
		nx = (int) (Lt / hmin + 1);
		if (nx < 6) {
			nx = 6;
		}
		// size of spatial differentiation step
		hx = Lt / (nx - 1);

		// search for acceptable time-step
		// tao_st=min(R.*step^2./(2*DENa+ve*step+lan*step^2))
		tay_st = hx * hx / (2 * de[0] + ve[0] * hx + this.lam[0] * hx * hx);
		for (int i = 1; i < n_rncl; i++) {
			double tt = hx * hx / (2 * de[i] + ve[i] * hx + this.lam[i] * hx
					* hx);
			if (tay_st > tt) {
				tay_st = tt;
			}
			// specific stability condition for i-th substance
			if (tay_st > R[i] / (R[i - 1] * this.lam[i - 1]))
				tay_st = R[i] / (R[i - 1] * this.lam[i - 1]);
		}

		// With the main values tay_st = 0.01/(2 + 0.2 + 0.01), about 0.0045, so tay_num is about
		// 0.0011, a quarter of the bound.
		tay_num = 0.25 * tay_st;

		// Substance i occupies entries i*nx to i*nx + nx - 1; the first entry of each block is the
		// inlet, the last the outlet.
		cj = new double[nx * n_rncl];
		cj1 = new double[nx * n_rncl];

		for (int i = 0; i < n_rncl; i++) {
			Arrays.fill(cj, i * nx, (i + 1) * nx, c0[i]);

		}

	}

	/**
	 * 
	 * @param q_in
	 *            - inflow vector of substances concentration before the flow
	 *            tube
	 * @param q_out
	 *            - output vector of substances concentration after the flow
	 *            tube
	 * @param tay_eco
	 *            - time step for estimation in separate flow tube
	 */
	public void flow_tube(double[] q_in, double[] q_out, double tay_eco) {
		System.out.println("Inflow:" + Arrays.toString(q_in));
		System.out.println("dt:" + tay_eco);

		int nt;
		double tay_tube;
		if (tay_eco <= tay_num) {
			nt = 1;
			tay_tube = tay_eco;
		} else {
			// Splits tay_eco into nt equal substeps no longer than tay_num, e.g. tay_eco =
			// 2.5*tay_num gives nt = 3.
			nt = (int) (tay_eco / tay_num) + 1;
			tay_tube = tay_eco / nt;
		}

		// some parameters used in transport equation
		double a1in[] = new double[n_rncl];
		double a11[] = new double[n_rncl];
		double a12[] = new double[n_rncl];
		double ai[] = new double[n_rncl];
		double aip1[] = new double[n_rncl];
		double aim1[] = new double[n_rncl];
		double an[] = new double[n_rncl];
		double anm1[] = new double[n_rncl];

		// a is the diffusion number de*dt/hx^2 and g the Courant number ve*dt/hx; the stencil
		// weights below are built from them.
		for (int i = 0; i < n_rncl; i++) {
			// relative diffusion
			double a = de[i] * tay_tube / (hx * hx);
			// barrier coefficient
			double g = tay_tube * ve[i] / hx;
			a1in[i] = 2 * g;
			a11[i] = 1 - g - 2 * a - tay_tube * lam[i];
			a12[i] = 2 * a - g;
			ai[i] = 1 - 2 * a - tay_tube * lam[i];
			aip1[i] = a - 0.5 * g;
			aim1[i] = a + 0.5 * g;
			an[i] = 1 - g - 2 * a - tay_tube * lam[i];
			anm1[i] = g + 2 * a;
		}

		// boundary concentration
		double[] c_in = new double[n_rncl];
		for (int i = 0; i < n_rncl; i++) {
			// Turns the inflow rate into an inlet concentration; the outflow is turned back into a
			// rate by multiplying by v*st*ht.
			c_in[i] = q_in[i] / (ht * st * v);
		}

		// working copy of the current concentrations
		double ctj[] = cj.clone();
		// sum of concentrations at the output
		double c_out_sum[] = new double[n_rncl];
		double ctj1[] = new double[nx * n_rncl];

		// main computational cycle
		for (int it = 0; it < nt; it++) {
			// without reactive term
			// 1st substance
			ctj1[0] = c_in[0] * a1in[0] + ctj[0] * a11[0] + ctj[1] * a12[0];
			for (int i = 1; i < nx - 1; i++) {
				ctj1[i] = ctj[i] * ai[0] + ctj[i + 1] * aip1[0] + ctj[i - 1]
						* aim1[0];
			}
			ctj1[nx - 1] = ctj[nx - 1] * an[0] + ctj[nx - 2] * anm1[0];
			// Outlet values are summed over substeps and averaged after the loop.
			c_out_sum[0] += ctj1[nx - 1];

			// prepare for next time step
			if (it < nt - 1) {
				// Because this copy runs before the later substances are computed, their decay
				// gain reads the updated values of the previous substance on every substep but the
				// last.
				for (int i = 0; i < nx; i++) {
					ctj[i] = ctj1[i];
				}
			}

			// with reactive term
			// 2nd and next substances
			for (int m = 1; m < n_rncl; m++) {
				// boundary value
				ctj1[m * nx] = c_in[m] * a1in[m] + ctj[m * nx] * a11[m] + ctj[m * nx + 1]
						* a12[m];

				// usual part inside flow tube
				// exit of 2nd substances
				for (int i = 1; i < nx - 1; i++) {
					// The last term is the gain from decay of substance m-1 at the same point,
					// scaled by R[m-1]/R[m].
					ctj1[m * nx + i] = ctj[m * nx + i] * ai[m]
							+ ctj[m * nx + i + 1] * aip1[m] + ctj[m * nx + i
							- 1]
							* aim1[m] + ctj[m * nx + i - nx] * tay_tube
							* lam[m - 1] * R[m - 1] / R[m];
				}
				// at the end of tube
				ctj1[m * nx + nx - 1] = ctj[m * nx + nx - 1] * an[m]
						+ ctj[m * nx + nx - 2] * anm1[m]
						+ ctj[m * nx - 1] * tay_tube * lam[m - 1] * R[m - 1]
						/ R[m];

				c_out_sum[m] += ctj1[m * nx + nx - 1];

				// prepare for next time step
				if (it < nt - 1) {
					for (int i = 0; i < nx; i++) {
						ctj[m * nx + i] = ctj1[m * nx + i];
					}
				}
			}// next substance

		}
		// save computation results
		cj1 = ctj1.clone();

		// assign outflow for each substance
		for (int i = 0; i < n_rncl; i++) {
			double c_out = c_out_sum[i] / nt;
			q_out[i] = c_out * v * st * ht;
		}

		System.out.println("Outflow:" + Arrays.toString(q_out));

	}

	/**
	 * 
	 * @param x_obs
	 *            - coordinate of flow tube observation
	 * @return concentrations of substances at the observation point
	 */
	public double[] obs_out(double x_obs) {

		double[] obs_out = new double[n_rncl];

		// INTEGER PART OF TT
		double tp = x_obs / hx;
		// x_obs/hx must lie within 0..nx-1, e.g. x_obs = 2.5*hx blends points 2 and 3 equally.
		int tpInt = (int) tp;

		if (tpInt == tp) {
			// observation point comes at the physical coordinate of 
			//  finite difference grid
			for (int i = 0; i < n_rncl; i++) {
				obs_out[i] = cj1[tpInt + i * nx];
			}
		} else {
			// linear approximation between 
			//    nearby finite difference grid coordinates
			for (int i = 0; i < n_rncl; i++) {
				obs_out[i] = cj1[tpInt + i * nx] + (tp - tpInt) * 
							(cj1[tpInt + 1 + i * nx] - cj1[tpInt + i * nx]);
			}
		}

		return obs_out;
	}
	
	
	public void update(){
		// Commits the last flow_tube result as the state for the next call; until then cj is
		// unchanged, so obs_out already reads the new profile.
		cj = cj1.clone();
	}

	/**
	 * Demo: four substances with zero kd and c0, unit decay, and an inflow of 10 into substance 0
	 * for times 5 to 8.
	 */
	public static void main(String[] args) {
		int n_rncl = 4;
		// penetration velocity
		double v = 0.5;
		// dispersiveness
		double alfa = 0.5;
		// soil density
		double ro = 1.6;
		// soil porosity 
		double por = 0.25;
		// length of flow tube
		double Lt = 10.;
		// cross-section of flow
		double st = 1.;
		// flow thickness
		double ht = 1.;
		// degree of approximation accuracy
		int n_accur = 10;

		// distribution factors
		double[] kd = new double[n_rncl];
		// degradation rates
		double[] lam = new double[n_rncl];
		// initial distribution by flow tube points
		double[] c0 = new double[n_rncl];
		double t0=0;
		// fill lam
		Arrays.fill(lam, 1);

		FlowTube ft = new FlowTube(v, alfa, ro, por, Lt, ht, st, n_accur, kd,
				lam, c0);

		// estimation itself
		//  initial time
		double time_eco = t0;
		// estimation-compromise time for trans-port equation solving 
		double tay_eco = 1.0;
		// end of estimation period
		int ntay = 50;		
				
		double[] q_in = new double[n_rncl];
		double[] q_out = new double[n_rncl];
		
		for (int ie = 0; ie < ntay; ie++) {
			// Moving forward timeEco
			time_eco = time_eco + tay_eco;

			Arrays.fill(q_in, 0.0);
			if (time_eco >= 5 && time_eco <= 8) {
				q_in[0] = 10.0;

			}

			ft.flow_tube(q_in, q_out, tay_eco);
			ft.update();
			// result of observation 
			for (int i = 0; i < n_rncl; i++) {
				System.out.println(time_eco + "  " + q_in[i] + " " + q_out[i]);
			}

		}
	}

}
