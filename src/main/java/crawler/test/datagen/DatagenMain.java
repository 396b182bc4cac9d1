/*
 * Builds and starts a job that turns a directory of downloaded pages into the resolved-URL file
 * that BenchMain replays. Pages are parsed, and their URLs are filtered by format and by black and
 * white domain lists. URLs then pass through an LRU cache and a bloom filter to a host data cache,
 * whose three-way switcher sends each item to DNS resolution, straight to the file writer, or to
 * the robots.txt check. DNS results return to the host cache through a virtual vertex. That vertex
 * and the robots check vertex both write to the file as well.
 */
package crawler.test.datagen;

import crawler.data.HostHashCoder;
import crawler.data.URLHashCoder;
import crawler.modules.BloomFilterModule;
import crawler.modules.DomainNameResolverModule;
import crawler.modules.ExplicitFilterModule;
import crawler.modules.HatTrieOutputSwitcher;
import crawler.modules.HostDataCacheModule;
import crawler.modules.LRUCacheModule;
import crawler.modules.MiscConstant;
import crawler.modules.ParseModule;
import crawler.modules.RobotsTxtProcessorModule;
import crawler.modules.URLFormatFilterModule;

import java.net.UnknownHostException;

import jp.queuelinker.client.Client;
import jp.queuelinker.client.ClientException;
import jp.queuelinker.client.InputQueueHandle;
import jp.queuelinker.client.LogicalGraph;
import jp.queuelinker.client.LogicalVertex;
import jp.queuelinker.client.OutputQueueHandle;
import jp.queuelinker.client.QueueLinkerClientFactory;
import jp.queuelinker.client.QueueLinkerJob;
import jp.queuelinker.client.SwitcherVertex;
import jp.queuelinker.client.VirtualVertex;

public class DatagenMain {

	public QueueLinkerJob buildJob() {
		LogicalGraph graph = new LogicalGraph();

		// @formatter:off
		
		// define logical vertices
		LogicalVertex fileReader = graph.addLogicalVertex(DownloadedFileReadModule.class);
		fileReader.addConstructorArgument("DIR_NAME", "/work/crawldata_sample/data-20130504");
		
		LogicalVertex parser = graph.addLogicalVertex(ParseModule.class, ParseModule.getProperty());
		
		LogicalVertex urlFilter = graph.addLogicalVertex(URLFormatFilterModule.class, URLFormatFilterModule.getProperty());
		LogicalVertex explicitFilter = graph.addLogicalVertex(ExplicitFilterModule.class);
		explicitFilter.addConstructorArgument("BlackListFile", "misc/blacklist_domain.txt");
		explicitFilter.addConstructorArgument("WhiteListFile", "misc/whitelist_domain.txt");
		
		LogicalVertex lruCache = graph.addLogicalVertex(LRUCacheModule.class, LRUCacheModule.getProperty());
		// Whatever the LRU cache sends on VictimOutput goes to the bloom filter's NewElementInput
		// through an edge below. Its default output feeds the bloom filter's default input.
		OutputQueueHandle lruVictimOutput = lruCache.addOutputQueue("VictimOutput");
		// The LRU cache input and the bloom filter's added input are both hashed with
		// URLHashCoder.
		lruCache.setInputHashCoder(lruCache.getDefaultInputQueueHandle(), new URLHashCoder());
		
		LogicalVertex bloomFilter = graph.addLogicalVertex(BloomFilterModule.class, BloomFilterModule.getProperty());
		InputQueueHandle bloomNewElementInput = bloomFilter.addInputQueue("NewElementInput");
		bloomFilter.setInputHashCoder(bloomNewElementInput, new URLHashCoder());
		// The bloom filter's expected size, hash count and false positive rate all come from
		// MiscConstant.
		bloomFilter.setConstructorArgument(BloomFilterModule.createConstructorArguments(MiscConstant.PREDICT_DATA_SIZE, MiscConstant.HASH_FUNCTION_SIZE, MiscConstant.ALLOWED_FALSE_POSITIVE_RATE));
		
		LogicalVertex dns = graph.addLogicalVertex(DomainNameResolverModule.class, DomainNameResolverModule.getProperty());
		
		LogicalVertex hostDataCache = graph.addLogicalVertex(HostDataCacheModule.class, HostDataCacheModule.getProperty());
		// All four host cache inputs use HostHashCoder: the three named ones and the default. Both
		// robots processor inputs use it too.
		hostDataCache.addInputQueue("IPRegistering", new HostHashCoder());
		hostDataCache.addInputQueue("RobotsTxtCheck", new HostHashCoder());
		hostDataCache.addInputQueue("RobotsTxtRegister", new HostHashCoder());
		hostDataCache.setInputHashCoder(hostDataCache.getDefaultInputQueueHandle(), new HostHashCoder());
		// Three virtual vertices are added over hostDataCache and two over robotsProcessor. Only
		// the first of each is kept and wired below; the others get no edges here.
		VirtualVertex hatTrieVirtualIPPut = graph.addVirtualVertex(hostDataCache);
		graph.addVirtualVertex(hostDataCache);
		graph.addVirtualVertex(hostDataCache);
		
		// The 3 is the number of switcher outputs. Indexes 0, 1 and 2 are wired below to DNS, the
		// file writer and the robots check vertex.
		SwitcherVertex hatTrieSwitcher = graph.addFlowSwitcher(HatTrieOutputSwitcher.class, 3);
		
		LogicalVertex robotsProcessor = graph.addLogicalVertex(RobotsTxtProcessorModule.class, RobotsTxtProcessorModule.getProperty());
		robotsProcessor.addInputQueue("GetInput", new HostHashCoder());
		robotsProcessor.setInputHashCoder(robotsProcessor.getDefaultInputQueueHandle(), new HostHashCoder());
		VirtualVertex robotsCheckVirtual = graph.addVirtualVertex(robotsProcessor);
		graph.addVirtualVertex(robotsProcessor);

		LogicalVertex fileWriter = graph.addLogicalVertex(ResolvedFileWriter.class);
		// This is the same path that BenchMain's BenchModule reads, so this job's output is the
		// benchmark's input.
		fileWriter.addConstructorArgument("FILE_NAME", "/work/generated/simfile");
		
		// define dataflow
		graph.addLogicalEdge(fileReader, parser);
		graph.addLogicalEdge(parser, urlFilter);
		graph.addLogicalEdge(urlFilter, explicitFilter);
		graph.addLogicalEdge(explicitFilter, lruCache);
		graph.addLogicalEdge(lruCache, bloomFilter);
		graph.addLogicalEdge(lruVictimOutput, bloomNewElementInput);
		graph.addLogicalEdge(bloomFilter, hostDataCache);
		graph.addLogicalEdge(hostDataCache, hatTrieSwitcher);
		graph.addLogicalEdge(hatTrieSwitcher.getOutputQueueHandle(0), dns.getDefaultInputQueueHandle());
		graph.addLogicalEdge(hatTrieSwitcher.getOutputQueueHandle(1), fileWriter.getDefaultInputQueueHandle());
		graph.addLogicalEdge(hatTrieSwitcher.getOutputQueueHandle(2), robotsCheckVirtual.getDefaultInputQueueHandle());
		// DNS output enters the kept host-cache virtual vertex on its input queue 1, not on its
		// default queue.
		graph.addLogicalEdge(dns.getDefaultOutputQueueHandle(), hatTrieVirtualIPPut.getInputQueueHandle(1));
		graph.addLogicalEdge(hatTrieVirtualIPPut, fileWriter);
		// The file writer has three feeders: switcher output 1, the host-cache virtual vertex and
		// the robots check vertex.
		graph.addLogicalEdge(robotsCheckVirtual, fileWriter);
		// @formatter:on

		return new QueueLinkerJob(graph);
	}

	public void execute() throws UnknownHostException, ClientException {
		QueueLinkerJob job = buildJob();
		Client queueLinker = QueueLinkerClientFactory.getLocalClient();
		queueLinker.startJob(job);
	}

	public static void main(String[] args) throws UnknownHostException, ClientException {
		DatagenMain gen = new DatagenMain();
		gen.execute();
	}

}
