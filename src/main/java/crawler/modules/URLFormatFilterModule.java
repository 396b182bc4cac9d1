/*
 * Loads the TLD list once, when the class is loaded, and keeps the shared validator. execute
 * returns the input unchanged when its protocol is http or https and its lowercased host passes
 * the validator, and returns null otherwise.
 */
package crawler.modules;

import crawler.data.URLString;
import crawler.filter.HostNameValidator;

import java.io.FileNotFoundException;

import jp.queuelinker.client.LogicalVertexProperty;
import jp.queuelinker.client.LogicalVertexProperty.VertexPropertyBuilder;
import jp.queuelinker.client.VertexDistributingMode;
import jp.queuelinker.module.QueueLinkerService;
import jp.queuelinker.module.base.PushModule;

/**
 * Passes http and https URLs whose host is a valid host name under a domain of misc/tld_list.txt.
 */
public class URLFormatFilterModule extends PushModule<URLString, URLString> {

	private static final long serialVersionUID = 6200713425713004367L;

	private static final String TLD_LIST = "misc/tld_list.txt";

	private static final HostNameValidator validator;

	static {
		try {
			HostNameValidator.initialize(TLD_LIST);
		} catch (FileNotFoundException e) {
			// A missing list file makes the class fail to load, so the module cannot run without
			// it.
			throw new ExceptionInInitializerError(e);
		}
		validator = HostNameValidator.getInstance();
	}

	@Override
	public URLString execute(URLString input, QueueLinkerService service) {
		String protocol = input.getProtocol();
		// The host is lowercased first, so "Example.COM" is checked as "example.com".
		if ((protocol.equals("http") || protocol.equals("https")) && validator.valid(input.getHost().toLowerCase())) {
			return input;
		} else {
			return null;
		}
	}

	public static LogicalVertexProperty getProperty() {
		VertexPropertyBuilder builder = new VertexPropertyBuilder();
		// FULL mode with four threads per node; every thread uses the one static validator.
		builder.distributingMode(VertexDistributingMode.FULL);
		builder.numThreadPerNode(4);
		return builder.build();
	}
}
