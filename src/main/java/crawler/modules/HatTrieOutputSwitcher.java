/*
 * Chooses an output branch for each ResolvedURL from its IP address and robots flag.
 */
package crawler.modules;

import crawler.data.ResolvedURL;
import crawler.util.ByteConverter;

import jp.queuelinker.module.base.FlowSwitcherModule;

public class HatTrieOutputSwitcher extends FlowSwitcherModule<ResolvedURL> {

	@Override
	public int execute(ResolvedURL input) {
		// Flow control of main output queue and robots block queue
		if (input.getIPAddress() == null || ByteConverter.getIntValue(input.getIPAddress()) == 0) {
			// A null address, or one that reads as int 0, takes branch 0 whatever its flag.
			return 0;
		} else if (input.getRobotsFlag() == 2
				|| input.getRobotsFlag() == 1) {
			// Flags 1 and 2 share branch 1.
			return 1;
		} else if (input.getRobotsFlag() == 0) {
			return 2;
		} else {
			// Flags outside 0 to 2 throw here.
			throw new RuntimeException("Illegal ResolvedURL");
		}
	}
}
