/*
 * Drops URLs seen recently and forwards the rest, using an LRU set of URL bytes. A single loop in
 * execute takes URLs from the default input until the service requests a stop. A URL absent from
 * the set goes to the default output and is added to the set. Any entry the set evicts is rebuilt
 * as a URLString and sent to the VictimOutput queue, and a URL already in the set produces no
 * output.
 */
package crawler.modules;

import crawler.cache.lru.LRUSet;
import crawler.data.URLString;
import crawler.util.ByteArray;

import java.net.MalformedURLException;

import jp.queuelinker.client.LogicalVertexProperty;
import jp.queuelinker.client.LogicalVertexProperty.VertexPropertyBuilder;
import jp.queuelinker.client.VertexDistributingMode;
import jp.queuelinker.module.InputQueue;
import jp.queuelinker.module.InputStaff;
import jp.queuelinker.module.OutputQueue;
import jp.queuelinker.module.OutputStaff;
import jp.queuelinker.module.QueueLinkerService;
import jp.queuelinker.module.base.PullModule;
import jp.queuelinker.module.base.SnapShottable;

public class LRUCacheModule extends PullModule<URLString, URLString> implements SnapShottable {

	private static final long serialVersionUID = 4287287904513713516L;

	/**
	 * Constructed with 8 * 1024 * 1024 = 8,388,608 as its size argument.
	 */
	private final LRUSet<ByteArray> lruCache = new LRUSet<>(8 * 1024 * 1024);

	public void execute(InputStaff<URLString> inputStaff, OutputStaff<URLString> outputStaff, QueueLinkerService service) {
		InputQueue<URLString> input = inputStaff.getDefaultInputQueue();
		OutputQueue<URLString> nonVisitedOut = outputStaff.getDefaultOutputQueue();
		OutputQueue<URLString> victimOut = outputStaff.getOutputQueue("VictimOutput");

		while (!service.stopRequested()) {
			try {
				/* Extraction */
				URLString url = input.take();

				/* Look up into LRU map */
				ByteArray b = new ByteArray(url.getURL().getBytes());
				if (!lruCache.contains(b)) {
					nonVisitedOut.put(url); // sent on before it counts as visited
					ByteArray victim = lruCache.putAndGetRemoved(b);

					if (victim != null) {
						try {
							// The evicted bytes came from getBytes in the default charset and are
							// decoded the same way; -1 is passed as the second URLString argument.
							URLString victimUrl = new URLString(new String(victim.array), -1);
							victimOut.put(victimUrl);
						} catch (MalformedURLException e) {
							// This error is not caught in the loop, so it ends execute.
							throw new AssertionError("BUG: The lru list has an illegal URL");
						}
					}
				}
			} catch (InterruptedException e) {
			}
		}
	}

	public static LogicalVertexProperty getProperty() {
		VertexPropertyBuilder builder = new VertexPropertyBuilder();
		builder.distributingMode(VertexDistributingMode.HASH);
		builder.numThreadPerNode(1);
		return builder.build();
	}

}
