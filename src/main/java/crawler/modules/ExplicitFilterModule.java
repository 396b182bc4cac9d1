/*
 * Filters URLs by host against a black list and a white list loaded from the files named in the
 * constructor arguments. A URL is dropped only when its host is blacklisted and not whitelisted.
 */
package crawler.modules;

import crawler.data.URLString;
import crawler.filter.BlackList;
import crawler.filter.WhiteList;

import jp.queuelinker.module.QueueLinkerService;
import jp.queuelinker.module.base.ConstructorArguments;
import jp.queuelinker.module.base.PushModule;
import jp.queuelinker.module.base.SnapShottable;

public class ExplicitFilterModule extends PushModule<URLString, URLString> implements SnapShottable {

	private static final long serialVersionUID = -4053572868496211536L;

	private final BlackList bList;
	private final WhiteList wList;

	public ExplicitFilterModule(ConstructorArguments arguments) {
		super(arguments);
		bList = BlackList.createInstance((String) arguments.getArgument("BlackListFile"));
		wList = WhiteList.createInstance((String) arguments.getArgument("WhiteListFile"));

		// Both lists must load; if either createInstance returns null, the module cannot be
		// constructed.
		if (bList != null && wList != null) {
			return;
		} else {
			throw new RuntimeException("The List(s) cannot be initialized.");
		}
	}

	@Override
	public URLString execute(URLString input, QueueLinkerService service) {
		/*
		 * A host on the WhiteList passes even if it is also on the BlackList.
		 */
		if (wList.contains(input.getHost()) || !bList.contains(input.getHost())) {
			// A host that is on neither list also passes.
			return input;
		} else {
			return null;
		}
	}
}
