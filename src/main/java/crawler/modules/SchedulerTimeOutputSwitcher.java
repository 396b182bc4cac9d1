package crawler.modules;

import crawler.data.ResolvedURL;

import jp.queuelinker.module.base.FlowSwitcherModule;

/**
 * Sends each resolved URL to one of two outputs, chosen only by its downloadable flag.
 */
public class SchedulerTimeOutputSwitcher extends FlowSwitcherModule<ResolvedURL> {

	@Override
	public int execute(ResolvedURL input) {
		// 0: known to be downloadable, straight to the downloader; 1: back to the robots check
		if (input.isDownloadable()) {
			return 0;
		} else {
			return 1;
		}
	}
}
