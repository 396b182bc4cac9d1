package crawler.modules;

import crawler.data.ResolvedURL;

import jp.queuelinker.module.base.FlowSwitcherModule;

public class HatTrieRobotsSwitcher extends FlowSwitcherModule<ResolvedURL> {

	@Override
	public int execute(ResolvedURL input) {
		// Flow control of main output queue and robots block queue
		if (input.getRobotsFlag() == 1) {
			return 0;
		} else if (input.getRobotsFlag() == 0) {
			return 1;
		} else if (input.getRobotsFlag() == 2) {
			return 2;
		} else {
			throw new RuntimeException("Illegal ResolvedURL");
		}
	}

}
