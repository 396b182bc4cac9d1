/*
 * Picks one of three outputs for a download result: 0 when data is present, and 1 when the status
 * code is known but outside 2xx (404 / 100 = 4, for example), after setting the robots flag to 1.
 * Everything else goes to 2.
 */
package crawler.modules;

import crawler.data.DownloadedData;

import jp.queuelinker.module.base.FlowSwitcherModule;

public class RobotsDownloaderOutputSwitcher extends FlowSwitcherModule<DownloadedData> {

    @Override
    public int execute(final DownloadedData input) {
        if (input.getData() != null) {
            return 0;
            // つまりきちんとHTTP STATUS CODEが２００台で返答
        }
        else if ((input.getStatusCode() > 0) && (input.getStatusCode() / 100) != 2){
            // HTTP STATUS が二百番台以外
            input.setRobotsFlag(1);
            return 1;
        }
	// Reached with no data and a status that is zero, negative or 2xx.
	return 2;
    }
}
