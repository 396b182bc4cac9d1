/*
 * Asks for 11 positive 64-bit hash functions. Over 10,000 sample URLs, every value must be
 * non-negative and the 11 values for one input must all differ.
 */
package crawler.util.hash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class HashFunctionsFactoryTest {

	@Test
	public void functionsDifferAndAreNeverNegative() {
		Hash64[] functions = HashFunctionsFactory.get64bitPositiveFunctions(11);
		assertEquals(11, functions.length);
		for (int i = 0; i < 10000; i++) {
			byte[] data = ("http://a.example/" + i).getBytes();
			Set<Long> values = new HashSet<Long>();
			for (Hash64 h : functions) {
				assertTrue(h.getValue64(data) >= 0);
				values.add(h.getValue64(data));
			}
			assertEquals(11, values.size());
		}
	}
}
