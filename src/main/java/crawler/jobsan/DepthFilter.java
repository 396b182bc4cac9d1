/*
 * Returns the URL unchanged when its option, cast to Integer, is below 3, and null when it is 3 or
 * more: 2 passes and 3 does not.
 */
package crawler.jobsan;

import crawler.data.URLString;

import jp.queuelinker.module.QueueLinkerService;
import jp.queuelinker.module.base.PushModule;

public class DepthFilter extends PushModule<URLString, URLString> {

	
	@Override
	public URLString execute(URLString input,
			QueueLinkerService linkerService) {
		if((Integer)input.getOption() >= 3) {
			return null;
		}
		return input;
	}

}
