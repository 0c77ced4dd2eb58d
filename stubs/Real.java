/*
 * Stand-in for Real, the software floating-point library for phones that M does its arithmetic
 * with. No package registry serves that library, so this class does the same work with Java's
 * double and java.lang.Math. A Real is a register: every operation changes the object itself.
 * Only the members that M calls are here.
 */
public class Real {
    public static final Real PI = new Real(Math.PI);

    private double v;

    public Real() {
    }

    public Real(int i) {
        v = i;
    }

    public Real(String s) {
        v = Double.parseDouble(s);
    }

    public Real(Real r) {
        v = r.v;
    }

    private Real(double d) {
        v = d;
    }

    public void add(Real r) {
        v += r.v;
    }

    public void sub(Real r) {
        v -= r.v;
    }

    public void mul(Real r) {
        v *= r.v;
    }

    public void div(Real r) {
        v /= r.v;
    }

    public void div(int i) {
        v /= i;
    }

    public void sqrt() {
        v = Math.sqrt(v);
    }

    public void sin() {
        v = Math.sin(v);
    }

    public void cos() {
        v = Math.cos(v);
    }

    /** Drops the fraction, toward zero. */
    public void trunc() {
        v -= v % 1;
    }

    /** Keeps what trunc drops, with its sign. */
    public void frac() {
        v %= 1;
    }

    public void abs() {
        v = Math.abs(v);
    }

    public void neg() {
        v = -v;
    }

    public int toInteger() {
        return (int) v;
    }

    public boolean lessThan(Real r) {
        return v < r.v;
    }

    public boolean greaterThan(Real r) {
        return v > r.v;
    }

    public boolean greaterEqual(Real r) {
        return v >= r.v;
    }
}
