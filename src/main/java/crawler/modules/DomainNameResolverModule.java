/*
 * Resolves each URL's host with InetAddress and stores the address on the same ResolvedURL before
 * passing it on. Hosts that fail to resolve are dropped by returning null, and so are addresses
 * longer than four bytes, such as 16-byte IPv6 results.
 */
package crawler.modules;

import crawler.data.ResolvedURL;

import java.net.InetAddress;
import java.net.UnknownHostException;

import jp.queuelinker.client.LogicalVertexProperty;
import jp.queuelinker.client.LogicalVertexProperty.VertexPropertyBuilder;
import jp.queuelinker.client.VertexDistributingMode;
import jp.queuelinker.module.QueueLinkerService;
import jp.queuelinker.module.base.PushModule;

public class DomainNameResolverModule extends PushModule<ResolvedURL, ResolvedURL> {

	private static final byte[] NULL_IP = new byte[4];

	@Override
	public ResolvedURL execute(ResolvedURL input, QueueLinkerService service) {
		InetAddress inet = null;
		try {
			// getByName blocks until the lookup finishes or fails, and an UnknownHostException
			// drops the URL.
			inet = InetAddress.getByName(input.getHost());
		} catch (UnknownHostException e) {
			return null;
		}
		byte[] ipAddress = inet.getAddress();

		if (ipAddress.length > 4) {
			//Currently not supported
			return null;
		}

		input.setIPAddress(ipAddress);
		return input;
	}

	public static LogicalVertexProperty getProperty() {
		VertexPropertyBuilder builder = new VertexPropertyBuilder();
		builder.distributingMode(VertexDistributingMode.FULL);
		builder.numThreadPerNode(50);
		return builder.build();
	}
}
