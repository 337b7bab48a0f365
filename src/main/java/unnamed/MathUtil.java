/*
 * Computes arcsine, arctangent, exponential and natural logarithm with plain arithmetic and
 * Math.sqrt. arcsin and ln reduce their input and pass it to arctan and a private series, and both
 * return NaN outside their domain.
 */
package unnamed;

public class MathUtil {

	public static double arcsin(double x) {
		if (x<-1 || x>1)
			return Double.NaN;
		if (x==-1)
			return -Math.PI/2;
		if (x==1)
			return Math.PI/2;
		return arctan(x/Math.sqrt(1-x*x));
	}

	public static double arctan(double x) {
		boolean negative=false;
		boolean complemented=false;
		int piSixthSteps=0;

		if (x<0) {
			x=-x;
			negative=true;
		}
		if (x>1) {
			x=1/x;
			complemented=true;
		}
		// Each pass applies tan(a−π/6) = (x√3−1)/(x+√3), and the loop below adds π/6 back for it.
		// x=1 takes two passes, ending near −0.268, so r ≈ −π/12 + π/3 = π/4.
		while(x>Math.PI/12) {
			x=(x*Math.sqrt(3)-1)*(1/(x+Math.sqrt(3)));
			piSixthSteps++;
		}
		double x2=x*x;
		double r=(0.55913709/(x2+1.4087812000)+0.603105790-x2*0.05160454)*x;
		while(piSixthSteps>0) {
			r+=Math.PI/6;
			piSixthSteps--;
		}
		if (complemented)
			r=Math.PI/2-r;
		if (negative)
			r=-r;
		return r;
	}

	public static double exp(double x) {
		if (x==0)
			return 1;
		double s=1;
		long n=1;
		boolean negative=(x<0);
		if (negative)
			x=-x;
		double t=x/n;
		// Sums the Taylor terms x^1/1! through x^48/48!. A negative x is summed as its absolute
		// value and the result is inverted.
		for(n=2;n<50;n++) {
			s+=t;
			t=(t*x)/n;
		}
		if (negative)
			return 1/s;
		return s;
	}

	private static double lnSeries(double x) {
		if (!(x>0))
			return Double.NaN;
		double r = 0;

		// scale x up by powers of two until it exceeds 1
		int n = 0;
		while (x > 0 && x <= 1) {
			x *= 2;
			n++;
		}

		// calc the series 2*(x-1)/(x+1) + (2*(x-1)/(x+1))^3/3 (...)^5/5 + ...
		x /= 2;
		n--;
		double xpart = (x - 1) / (x + 1);
		double ptot = xpart;
		double psq = xpart * xpart;

		for (long factor = 1; factor < 50; factor += 2) {
			r += ptot / factor;
			ptot *= psq;
		}
		r *= 2;

		// x was inflated by n powers of two, adjust r accordingly
		for (int i = 0; i < n; i++)
			r += (-0.693147180559945309417232121458);
		return r;
	}

	public static double ln(double x) {
		if (!(x>0))
			return Double.NaN;
		if (x == 1)
			return 0;
		if (x > 1) {
			return -lnSeries(1 / x);
		}
		return lnSeries(x);
	}
}
