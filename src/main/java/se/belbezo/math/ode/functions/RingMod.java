/*
 * Fifteen-state circuit model: four diode currents q(UD1..UD4), driven by node voltages x[2..6]
 * and the source Uin2, feed the node rates, while Uin1 drives x[13]; the rest are linear terms.
 */
package se.belbezo.math.ode.functions;

import se.belbezo.math.ode.ODE;

public class RingMod implements ODE {
	private static final double C=1.6e-8;
	private static final double Cs=2.0e-12;
	private static final double Cp=10.0e-9;
	private static final double Lh=4.45;
	private static final double Ls1=0.002;
	private static final double Ls2=0.5e-3;
	private static final double Ls3=0.5e-3;
	private static final double gamma=4.067286402e-8;
	private static final double R=25.0e+3;
	private static final double Rp=50;
	private static final double Rg1=36.3;
	private static final double Rg2=17.3;
	private static final double Rg3=17.3;
	private static final double Ri=50.0;
	private static final double Rc=600;
	private static final double delta=17.7493332;

	@Override
	public double[] feval(double t, double[] x) {
		double[] xp = new double[x.length];
		xp[0] = (x[7]-0.5*x[9]+0.5*x[10]+x[13]-x[0]/R)/C;
	    xp[1] = (x[8]-0.5*x[11]+0.5*x[12]+x[14]-x[1]/R)/C;
	    // Each q(UDk) is evaluated three times per call across xp[2..6], so a change to one diode
	    // formula alters three rates.
	    xp[2] = (x[9]-q(UD1(t,x))+q(UD4(t,x)))/Cs;
	    xp[3] = (-x[10]+q(UD2(t,x))-q(UD3(t,x)))/Cs;
	    xp[4] = (x[11]+q(UD1(t,x))-q(UD3(t,x)))/Cs;
	    xp[5] = (-x[12]-q(UD2(t,x))+q(UD4(t,x)))/Cs;
	    xp[6] = (-x[6]/Rp+q(UD1(t,x))+q(UD2(t,x))-q(UD3(t,x))-q(UD4(t,x)))/Cp;
	    xp[7] = -x[0]/Lh;
	    xp[8] = -x[1]/Lh;
	    xp[9] = (0.5*x[0]-x[2]-Rg2*x[9])/Ls2;
	    xp[10] = (-0.5*x[0]+x[3]-Rg2*x[10])/Ls2;
	    xp[11] = (0.5*x[1]-x[4]-Rg3*x[11])/Ls2;
	    xp[12] = (-0.5*x[1]+x[5]-Rg3*x[12])/Ls2;
	    xp[13] = (-x[0]+Uin1(t)-(Ri+Rg1)*x[13])/Ls1;
	    xp[14] = (-x[1]-(Rc+Rg1)*x[14])/Ls1;
		return xp;
	}

	@Override
	public void outputFcn(double time, double[] y) {
	}

	@Override
	public void acceptedFcn(double time, double[] y) {
	}
	
	/// Diode 1 Voltage
	public double UD1(double t,  double[] y) {
	    // Reads y[2], y[4], y[6] and Uin2(t); the other three diode voltages follow the same
	    // pattern with other nodes and signs.
	    return y[2]-y[4]-y[6]-Uin2(t);
	}

	/// Diode 2 Voltage
	public double UD2(double t,  double[] y) {
	    return -1*y[3]+y[5]-y[6]-Uin2(t);
	}

	/// Diode 3 Voltage
	public double UD3(double t,  double[] y) {
	    return y[3]+y[4]+y[6]+Uin2(t);
	}

	/// Diode 4 Voltage
	public double UD4(double t,  double[] y) {
	    return -1*y[2]-y[5]+y[6]+Uin2(t);
	}

	/// Current through diode
	public double q(double U) {
	    // This is zero at U = 0; since delta is about 17.75, Math.exp overflows to Infinity once U
	    // passes about 40.
	    return gamma*(Math.exp(delta*U)-1);
	}

	public double Uin1(double t) {
	    // Amplitude 0.5 with a period of 1e-3 in t.
	    return 0.5*Math.sin(2000*Math.PI*t);
	}

	public double Uin2(double t) {
	    // Amplitude 2 with a period of 1e-4 in t, ten times faster than Uin1.
	    return 2*Math.sin(20000*Math.PI*t);
	}
}
