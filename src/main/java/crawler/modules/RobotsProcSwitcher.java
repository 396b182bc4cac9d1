/*
 * Sends a resolved URL to output 0 when it is marked downloadable and to output 1 otherwise.
 */
package crawler.modules;

import crawler.data.ResolvedURL;

import jp.queuelinker.module.base.FlowSwitcherModule;

public class RobotsProcSwitcher extends FlowSwitcherModule<ResolvedURL> {

    @Override
    public int execute(final ResolvedURL input) {
        if (input.isDownloadable()) {
            return 0;
        }
        else {
            return 1;
        }
    }
}
