/*
 * Routes downloaded items by URL extension: 1 for jpg, png or gif, and 0 for everything else.
 */
package crawler.modules;

import crawler.data.DownloadedData;
import crawler.util.Utility;

import jp.queuelinker.module.base.FlowSwitcherModule;

public class FileTypeSwitcher extends FlowSwitcherModule<DownloadedData> {

	@Override
	public int execute(DownloadedData input) {
		String ext = Utility.extension(input.getURL());
		// "jpg" may appear anywhere in the lowercased extension, while png and gif must match
		// exactly; "jpeg" does not contain "jpg" and so goes to 0.
		if (ext.toLowerCase().contains("jpg") || ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("gif")) {
			return 1;
		} else {
			return 0;
		}
	}

}
