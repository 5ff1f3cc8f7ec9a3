package parsers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NumberTest {

	@Test
	void negativeFractionsAndFormats() {
		Number half = new Number(-1, 2);
		assertEquals("-1/2", half.toString());
		assertEquals(-1, half.add(new Number(1, 4)).multiply(new Number(4, 1)).doubleValue());
		// only zeros after the decimal point are cut, not those of the integer part or exponent
		assertEquals("100", new Number(100).getFormat());
		assertEquals("1e+10", new Number(1e10).getFormat());
		assertEquals("0.5", new Number(0.5).getFormat());
	}
}
