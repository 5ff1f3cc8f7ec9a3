/*
 * Stores a number either as an exact reduced fraction or as a plain double, and its arithmetic
 * stays exact while both operands are fractions. A denominator field of 0 marks the double-only
 * form, and value is set in both forms, so doubleValue always answers. The int constructor reduces
 * by Utils.GCD and keeps the fraction only when both reduced parts are below UPPER_NUMBER_LIMIT.
 * add, multiply, divide and inverse build their results through that constructor, so large results
 * fall back to doubles.
 */
package parsers;

public class Number {
	private double value;
	private int numerator = 0;
	private int denominator = 0;

	public static final int UPPER_NUMBER_LIMIT = 10000;

	public Number(String s) throws NumberFormatException {
		value = Double.valueOf(s);
	}

	public Number(String numerator, String denominator)
			throws NumberFormatException {
		this(Integer.valueOf(numerator).intValue(), Integer.valueOf(denominator).intValue());
	}

	/**
	 * Example: 6 and 8 give div 2 and store 3/4. 20000 and 3 give div 1, and 20000 is not below
	 * the limit, so the fields stay 0 and only value is kept. Only the upper bound is checked, so
	 * negative parts always pass. A nonzero numerator over 0 reduces to 1/0 or -1/0 and throws.
	 */
	public Number(int numerator, int denominator) throws NumberFormatException {
		int div = Utils.GCD(Math.abs(numerator), Math.abs(denominator));
		if (numerator / div < UPPER_NUMBER_LIMIT
				&& denominator / div < UPPER_NUMBER_LIMIT) {
			this.numerator = numerator / div;
			this.denominator = denominator / div;
			if (this.denominator == 0)
				throw new NumberFormatException("Denominator cannot be zero");
		}
		// value comes from the unreduced arguments, so it is set even when the fraction form is
		// dropped.
		value = ((double) numerator) / denominator;
	}

	public Number(double d) {
		value = d;
	}

	public boolean isEqualOne() {
		// True for a fraction whose two parts are equal, or for an exact 1.0 value.
		return (denominator != 0 && denominator == numerator) || value == 1.0;
	}

	public boolean isEqualZero() {
		return (denominator != 0 && numerator == 0) || value == 0.0;
	}

	public Number add(Number x) {
		// If either side is double-only, the doubles are added. Otherwise the sides are
		// cross-multiplied and then reduced, e.g. 1/2 + 1/3 gives 5/6.
		if (denominator == 0 || x.denominator == 0)
			return new Number(value + x.value);
		else
			return new Number(numerator * x.denominator + denominator
					* x.numerator, denominator * x.denominator);
	}

	public Number multiply(Number x) {
		if (denominator == 0 || x.denominator == 0)
			return new Number(value * x.value);
		else
			return new Number(numerator * x.numerator, denominator
					* x.denominator);
	}

	public Number divide(Number x) {
		// A nonzero fraction divided by a rational zero gets denominator 0, so the constructor
		// throws NumberFormatException, e.g. 1/2 divided by 0/1.
		if (denominator == 0 || x.denominator == 0)
			return new Number(value / x.value);
		else
			return new Number(numerator * x.denominator, denominator
					* x.numerator);
	}

	public Number inverse() {
		// Swaps the parts, so the inverse of a rational zero throws through the constructor.
		if (denominator == 0)
			return new Number(1.0 / value);
		else
			return new Number(denominator, numerator);
	}

	public double doubleValue() {
		return value;
	}

	/*
	 * Fraction form if the number is rational, otherwise the double value
	 */
	@Override
	public String toString() {
		if (denominator == 0)
			return Double.toString(value);
		else if (denominator == 1)
			return Integer.toString(numerator);
		else
			return Integer.toString(numerator) + "/"
					+ Integer.toString(denominator);
	}

	/*
	 * Fraction form, or the value with 3 significant digits and no trailing zeros
	 */
	public String getFormat() {
		// %.3g gives three significant digits; trailing zeros after the point and then a bare
		// point are cut before any exponent, e.g. 0.5 gives "0.500" then "0.5", 0 gives "0.00"
		// then "0", 1e10 gives "1.00e+10" then "1e+10", and 100 stays "100".
		if (denominator == 0) {
			String s = String.format("%.3g", Double.valueOf(value));
			int e = s.indexOf('e') == -1 ? s.length() : s.indexOf('e');
			int i = e - 1;
			// The check for a point keeps the zeros of a result with no decimal point.
			while (i >= 1 && s.charAt(i) == '0' && s.indexOf('.') != -1) {
				i--;
			}
			if (s.charAt(i) == '.')
				i--;
			return s.substring(0, i + 1) + s.substring(e);
		} else
			return Integer.toString(numerator) + "/"
					+ Integer.toString(denominator);
	}

	public static void main(String args[]) {
		System.out.println("GCD test");
		System.out.println(Utils.GCD(60, 60));
		System.out.println(Utils.GCD(60, 12));
		System.out.println(Utils.GCD(12, 60));
		System.out.println(Utils.GCD(13, 1001));
		System.out.println(Utils.GCD(1001, 1));
		System.out.println(Utils.GCD(1, 1001));
		System.out.println(Utils.GCD(1001, 0));
		System.out.println("Number test");
		System.out.println(new Number("0.3335").getFormat());
		System.out.println(new Number("0.5").getFormat());
		System.out.println(new Number("0").getFormat());
		System.out.println(new Number("0.9999").getFormat());
		// Double.valueOf rejects these strings, so the exception is swallowed and nothing is
		// printed.
		try {
			System.out.println(new Number("2/3/4").getFormat());
		} catch (NumberFormatException e) {
		}
		try {
			System.out.println(new Number("0.2*3").getFormat());
		} catch (NumberFormatException e) {
		}
		// These strings are parsed as ints and reduced, so 3 and 33 print as 1/11.
		System.out.println(new Number("1", "2").getFormat());
		System.out.println(new Number("3", "33").getFormat());
		System.out.println(new Number("2", "3").getFormat());
	}

}
