package crawler.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LargeBitSetTest {

	/** More bits than an array holds: the last one is set and read back on its own. */
	@Test
	public void holdsMoreThanIntegerMaxValueBits() {
		// The L suffix keeps the sum in long arithmetic; in int it would overflow to a negative
		// size.
		LargeBitSet bits = new LargeBitSet(Integer.MAX_VALUE + 2L);
		bits.set(Integer.MAX_VALUE + 1L);
		assertEquals(true, bits.get(Integer.MAX_VALUE + 1L));
		// The neighbouring index stays clear, so setting the high bit did not spill onto another
		// one.
		assertEquals(false, bits.get(Integer.MAX_VALUE));
	}
}
