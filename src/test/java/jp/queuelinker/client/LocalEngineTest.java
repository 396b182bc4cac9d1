package jp.queuelinker.client;

import static org.junit.Assert.assertEquals;

import crawler.CollectSink;
import crawler.data.HostHashCoder;
import crawler.data.ResolvedURL;
import crawler.data.URLString;
import crawler.modules.DomainNameResolverModule;
import crawler.modules.HatTrieOutputSwitcher;
import crawler.modules.HostDataCacheModule;
import crawler.modules.Seeder;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class LocalEngineTest {

	/** Seeds through the host cache, its switcher, DNS and a virtual vertex of the cache that registers the IP. */
	@Test
	public void runsModulesThroughSwitcherAndVirtualVertex() throws Exception {
		LogicalGraph graph = new LogicalGraph();
		LogicalVertex seeder = graph.addLogicalVertex(Seeder.class);
		seeder.addConstructorArgument("seeds", new URLString[] { new URLString("http://a.example/x", 0),
				new URLString("http://b.example/y", 0), new URLString("http://unknown.invalid/", 0) });
		LogicalVertex cache = graph.addLogicalVertex(HostDataCacheModule.class, HostDataCacheModule.getProperty());
		// The cache gets a second input queue, keyed by a HostHashCoder; the edge from DNS into
		// the virtual vertex's input 1 reaches it.
		cache.addInputQueue("IPRegistering", new HostHashCoder());
		VirtualVertex ipPut = graph.addVirtualVertex(cache);
		SwitcherVertex switcher = graph.addFlowSwitcher(HatTrieOutputSwitcher.class, 3);
		LogicalVertex dns = graph.addLogicalVertex(DomainNameResolverModule.class, DomainNameResolverModule.getProperty());
		LogicalVertex sink = graph.addLogicalVertex(CollectSink.class);
		graph.addLogicalEdge(seeder, cache);
		graph.addLogicalEdge(cache, switcher);
		graph.addLogicalEdge(switcher.getOutputQueueHandle(0), dns.getDefaultInputQueueHandle());
		graph.addLogicalEdge(dns.getDefaultOutputQueueHandle(), ipPut.getInputQueueHandle(1));
		graph.addLogicalEdge(ipPut, sink);
		graph.addLogicalEdge(switcher.getOutputQueueHandle(1), sink.getDefaultInputQueueHandle());

		Client client = QueueLinkerClientFactory.getLocalClient();
		client.joinJob(client.startJob(new QueueLinkerJob(graph)));

		Set<String> out = new TreeSet<String>();
		for (Object item : CollectSink.items) {
			ResolvedURL url = (ResolvedURL) item;
			out.add(url.getURL() + " " + url.getIPAddressString() + " " + url.getRobotsFlag());
		}
		// unknown.invalid is absent: the .invalid top-level domain is reserved and does not
		// resolve.
		assertEquals("[http://a.example/x 127.0.0.1 2, http://b.example/y 127.0.0.1 2]", out.toString());
	}
}
