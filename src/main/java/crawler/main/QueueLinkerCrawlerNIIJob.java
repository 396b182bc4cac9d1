/*
 * Builds a dataflow graph of crawler modules and runs it either in-process, on a
 * ZooKeeper-coordinated cluster, or by restoring saved snapshots. buildJob wires a loop: seeds and
 * newly discovered URLs enter the host-data cache, which routes them to DNS resolution, the
 * scheduler or a robots.txt check. The scheduler's timer output feeds the HTML downloader, whose
 * pages are stored, parsed, filtered and deduplicated through an LRU cache and a Bloom filter
 * before returning to the cache. A parallel branch downloads, stores and processes robots.txt and
 * reports finished URLs back to the scheduler. In local mode the job's per-vertex statistics are
 * appended to a count log once a second.
 */
package crawler.main;

import crawler.data.HostHashCoder;
import crawler.data.IPHashCoder;
import crawler.data.URLHashCoder;
import crawler.modules.BloomFilterModule;
import crawler.modules.DataStoreModule;
import crawler.modules.DomainNameResolverModule;
import crawler.modules.DownloadErrorCounter;
import crawler.modules.Downloader;
import crawler.modules.ExplicitFilterModule;
import crawler.modules.FileTypeSwitcher;
import crawler.modules.HatTrieOutputSwitcher;
import crawler.modules.HatTrieRobotsSwitcher;
import crawler.modules.HostDataCacheModule;
import crawler.modules.LRUCacheModule;
import crawler.modules.MiscConstant;
import crawler.modules.NIIDownloader;
import crawler.modules.ParseModule;
import crawler.modules.RobotsDownloaderOutputSwitcher;
import crawler.modules.RobotsProcSwitcher;
import crawler.modules.RobotsTxtProcessorModule;
import crawler.modules.Scheduler;
import crawler.modules.SchedulerTimeOutputSwitcher;
import crawler.modules.SchedulerTimer;
import crawler.modules.Seeder;
import crawler.modules.URLFormatFilterModule;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import jp.queuelinker.client.Client;
import jp.queuelinker.client.ClientException;
import jp.queuelinker.client.InputQueueHandle;
import jp.queuelinker.client.JobHandle;
import jp.queuelinker.client.JobStatistics;
import jp.queuelinker.client.LogicalGraph;
import jp.queuelinker.client.LogicalVertex;
import jp.queuelinker.client.OutputQueueHandle;
import jp.queuelinker.client.QueueLinkerClientFactory;
import jp.queuelinker.client.QueueLinkerJob;
import jp.queuelinker.client.SnapShotHandle;
import jp.queuelinker.client.SwitcherVertex;
import jp.queuelinker.client.Vertex;
import jp.queuelinker.client.VirtualVertex;
import jp.queuelinker.system.exception.RestoreException;

import org.apache.zookeeper.KeeperException;

/**
 * Every mode builds its graph with the same static buildJob, so local and cluster runs execute an
 * identical topology.
 */
public final class QueueLinkerCrawlerNIIJob{
	//* Jobbuilder and executor
	private final BufferedWriter writer =
		new BufferedWriter(new FileWriter(COUNT_FILE));
	
	/**
	 * Relative to this directory, buildJob places the page store under "/data" and the robots
	 * store under "/robots"; the statistics log sits beside them.
	 */
	private static final String WORKING_DIR = "/work/crawluser/crawldata";
	private static final String COUNT_FILE  = "/work/crawluser/crawldata/count.log";
	
	/**
	 * The constructor is empty but declares IOException because the writer field's initializer
	 * opens the count log, truncating any existing file, before this body runs.
	 */
	public QueueLinkerCrawlerNIIJob() throws IOException{
	}
	
	/**
	 * Runs the job in-process and never returns normally: it loops forever, logging statistics
	 * every second.
	 */
	public void localStart() throws ClientException, IOException{
		//* build job
		QueueLinkerJob job = buildJob();
		//* job execute 
		Client queueLinker = QueueLinkerClientFactory.getLocalClient();
		// The handle returned here is the key printStat uses to fetch statistics for this run.
		JobHandle jobHandle = queueLinker.startJob(job);
		
		//* periodically write statistics
		while(true){
			// Interruption is treated as fatal: the trace is printed and the process exits with
			// status -1, so the loop has no other normal way out.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				System.exit(-1);
			}
			// An IOException or ClientException from printStat propagates out of the loop and ends
			// localStart.
			printStat(queueLinker, job, jobHandle);
		}
	}
	
	/**
	 * Appends one block per call: a timestamp, then one line per graph vertex giving its name,
	 * context-waiting count, thread-waiting count and consumed memory, then three newlines as a
	 * separator.
	 */
	private void printStat(Client queueLinker, QueueLinkerJob job, JobHandle jobHandle) throws IOException, ClientException{
		
		JobStatistics stats = queueLinker.getJobStatistics(jobHandle);
		
		// A null result writes nothing for this tick, not even the timestamp, so the log only
		// gains blocks once statistics exist.
		if(stats == null){
			return;
		}
		
		writer.write(new Date() + "\n");
		
		// Iterating the job's own graph reports every vertex, including virtual and switcher
		// vertices, in the graph's iteration order.
		LogicalGraph graph = job.getVertexGraph();
		Iterator<Vertex> iter = graph.iteratorOfVertex();
		while(iter.hasNext()){
			Vertex v = iter.next();
			JobStatistics.JobStat stat = stats.getStat(v);
			writer.write(String.format("%s %d %d %d\n", v.getName(), stat.getContextWaitingCount(), stat.getThreadWaitingCount(), stat.getConsumedMemory()) );
		}
		writer.write("\n\n\n");
		// Flushing each block keeps the log current for readers while the process keeps running.
		writer.flush();
	}
	
	/**
	 * Restores every snapshot the local client reports, in list order; an empty list restores
	 * nothing.
	 */
	public void restore() throws ClientException, UnknownHostException, RestoreException{
		Client queueLinker = QueueLinkerClientFactory.getLocalClient();
		
		List<SnapShotHandle> snapshots = queueLinker.getAllSnapShots();
		
		for(SnapShotHandle snapshot: snapshots){
			queueLinker.restore(snapshot);
		}
	}
	
	public void start() throws IOException, InterruptedException, KeeperException, ClientException{
		// The ZooKeeper connect string comes from the crawler.zookeeper system property, with a
		// built-in default when it is unset.
		Client client = QueueLinkerClientFactory.getClientWithZookeeper(System.getProperty("crawler.zookeeper", "203.0.113.10:2181"), 30000);
		
		QueueLinkerJob job = buildJob();
		
		//* Join
		JobHandle jobHandle = client.startJob(job);
		// Blocking on joinJob keeps main from reaching its writer cleanup until the cluster job
		// ends.
		client.joinJob(jobHandle);
	}
	
	/**
	 * Declares vertices first and edges second. Multi-input vertices get a hash coder on every
	 * input queue so that related items share a key: IP for the scheduler, host for the host cache
	 * and robots processor, and URL for the downloader, LRU cache and Bloom filter.
	 */
	public static QueueLinkerJob buildJob() throws FileNotFoundException{
		
		//* job graph
		LogicalGraph graph = new LogicalGraph();
		
		//* Modules
		LogicalVertex seeder = graph.addLogicalVertex(Seeder.class, Seeder.getProperty());
		// The seed path is relative, so it resolves against the process working directory, as do
		// the blacklist and whitelist paths below.
		seeder.addConstructorArgument("seedFilePath", "misc/seed_nii.txt");
		
		LogicalVertex scheduler = graph.addLogicalVertex(Scheduler.class, Scheduler.getProperty());
		
		scheduler.setConstructorArgument(Scheduler.createConstractorArguments(MiscConstant.BOX_COUNT, MiscConstant.QUEUE_COUNT, MiscConstant.URL_LIMIT_PER_QUEUE));
		// Kept as a handle because four separate producers send finished URLs here: the HTML
		// downloader, the robots downloader switcher, the robots-put virtual vertex and the robots
		// processing switcher.
		InputQueueHandle schedulerFinishedUrlInput = scheduler.addInputQueue("FinishedUrlInput");
		scheduler.setInputHashCoder(schedulerFinishedUrlInput, new IPHashCoder());
		scheduler.setInputHashCoder(scheduler.getDefaultInputQueueHandle(), new IPHashCoder());
		
		
		LogicalVertex schedulerTimer = graph.addLogicalVertex(SchedulerTimer.class, SchedulerTimer.getProperty());
		schedulerTimer.setConstructorArgument(SchedulerTimer.createConstructorArgument(MiscConstant.TIMER_INTERVAL));
		// Of its two outputs, output 1 goes to the robots-recheck view of the host cache.
		SwitcherVertex schedulerTimerSwitcher = graph.addFlowSwitcher(SchedulerTimeOutputSwitcher.class, 2);
		
		
		// Apart from its default queue, the cache has three named queues. The indices used by the
		// virtual vertices below (1 for DNS results, 2 for robots recheck, 3 for robots
		// registration) match the order in which those queues are added here.
		LogicalVertex hostDataCache = graph.addLogicalVertex(HostDataCacheModule.class,HostDataCacheModule.getProperty());
		hostDataCache.addInputQueue("IPRegistering", new HostHashCoder());
		hostDataCache.addInputQueue("RobotsTxtCheck", new HostHashCoder());
		hostDataCache.addInputQueue("RobotsTxtRegister", new HostHashCoder());
		hostDataCache.setInputHashCoder(hostDataCache.getDefaultInputQueueHandle(), new HostHashCoder());
		
		// These three virtual vertices are alternate views of the same host cache. Each one is
		// wired to a different input queue, so flows for IP registration, robots recheck and
		// robots registration can be connected separately.
		VirtualVertex hatTrieVirtualIPPut = graph.addVirtualVertex(hostDataCache);
		VirtualVertex hatTrieVirtualRobotsRecheck = graph.addVirtualVertex(hostDataCache);
		VirtualVertex hatTrieVirtualRobotsPut = graph.addVirtualVertex(hostDataCache);
		
		
		// Its three outputs go, in order, to DNS, the scheduler's default input and the robots
		// check.
		SwitcherVertex hatTrieSwitcher = graph.addFlowSwitcher(HatTrieOutputSwitcher.class, 3);
		SwitcherVertex hatTrieRobotsSwitcher = graph.addFlowSwitcher(HatTrieRobotsSwitcher.class, 3);
		
		LogicalVertex htmlDownloader = graph.addLogicalVertex(NIIDownloader.class, Downloader.getProperty());
		htmlDownloader.setInputHashCoder(htmlDownloader.getDefaultInputQueueHandle(), new URLHashCoder());
		// The HTML and robots downloaders share a class, user agent and timeouts, and differ only
		// in their length limit.
		htmlDownloader.setConstructorArgument(NIIDownloader.createConstructorArguments(MiscConstant.HTML_LENGTH_LIMIT, MiscConstant.USER_AGENT, MiscConstant.CONNECTION_TIMEOUT, MiscConstant.SOCKET_TIMEOUT));
		
		LogicalVertex dataStore = graph.addLogicalVertex(DataStoreModule.class);
		// The byte count 1024*1024*1024 is 1,073,741,824 and is computed in int arithmetic. It
		// fits under Integer.MAX_VALUE (2,147,483,647), but doubling it would overflow.
		dataStore.setConstructorArgument(DataStoreModule.createConstractorArguments(WORKING_DIR + "/data",1024*1024*1024));
		
		LogicalVertex robotsStore = graph.addLogicalVertex(DataStoreModule.class);
		robotsStore.setConstructorArgument(DataStoreModule.createConstractorArguments(WORKING_DIR + "/robots", 1024*1024*1024));
		
		SwitcherVertex fileTypeSwitcher = graph.addFlowSwitcher(FileTypeSwitcher.class, 2);
		
		LogicalVertex robotsDownloader = graph.addLogicalVertex(NIIDownloader.class, Downloader.getProperty());
		robotsDownloader.setConstructorArgument(NIIDownloader.createConstructorArguments(MiscConstant.ROBOTS_LENGTH_LIMIT, MiscConstant.USER_AGENT, MiscConstant.CONNECTION_TIMEOUT, MiscConstant.SOCKET_TIMEOUT));
		// Output 0 fans out to both the robots store and the robots processor's GetInput queue,
		// output 1 registers robots data in the host cache, and output 2 reports to the
		// scheduler's finished-URL input.
		SwitcherVertex robotsDownloaderSwitcher = graph.addFlowSwitcher(RobotsDownloaderOutputSwitcher.class, 3);
		
		LogicalVertex  parser = graph.addLogicalVertex(ParseModule.class, ParseModule.getProperty());
		LogicalVertex  urlFilter = graph.addLogicalVertex(URLFormatFilterModule.class, URLFormatFilterModule.getProperty());
		LogicalVertex  explicitFilter = graph.addLogicalVertex(ExplicitFilterModule.class);
		explicitFilter.addConstructorArgument("BlackListFile","misc/blacklist_domain.txt");
		explicitFilter.addConstructorArgument("WhiteListFile","misc/whitelist_domain.txt");
		
		LogicalVertex lruCache = graph.addLogicalVertex(LRUCacheModule.class, LRUCacheModule.getProperty());
		// The victim queue is kept as a handle so entries evicted from the LRU cache can be sent
		// to the Bloom filter's NewElementInput queue.
		OutputQueueHandle lruVictimOutput = lruCache.addOutputQueue("VictimOutput");
		lruCache.setInputHashCoder(lruCache.getDefaultInputQueueHandle(), new URLHashCoder());
		
		LogicalVertex bloomFilter = graph.addLogicalVertex(BloomFilterModule.class, BloomFilterModule.getProperty());
		InputQueueHandle bloomNewElementInput = bloomFilter.addInputQueue("NewElementInput");
		bloomFilter.setInputHashCoder(bloomNewElementInput, new URLHashCoder());
		bloomFilter.setConstructorArgument(BloomFilterModule.createConstructorArguments(MiscConstant.PREDICT_DATA_SIZE, MiscConstant.HASH_FUNCTION_SIZE, MiscConstant.ALLOWED_FALSE_POSITIVE_RATE));
		
		LogicalVertex dns = graph.addLogicalVertex(DomainNameResolverModule.class, DomainNameResolverModule.getProperty());
		
		LogicalVertex robotsProcessor = graph.addLogicalVertex(RobotsTxtProcessorModule.class, RobotsTxtProcessorModule.getProperty());
		
		robotsProcessor.addInputQueue("GetInput", new HostHashCoder());
		robotsProcessor.setInputHashCoder(robotsProcessor.getDefaultInputQueueHandle(), new HostHashCoder());
		// There are two views of the robots processor: the check view carries accepted results
		// straight to the scheduler, and the recheck view feeds the robots processing switcher.
		VirtualVertex robotsCheckVirtual = graph.addVirtualVertex(robotsProcessor);
		VirtualVertex robotsRecheckVirtual = graph.addVirtualVertex(robotsProcessor);
		SwitcherVertex robotsProcSwitcher = graph.addFlowSwitcher(RobotsProcSwitcher.class, 2);
		
		LogicalVertex counter = graph.addLogicalVertex(DownloadErrorCounter.class, DownloadErrorCounter.getProperty());
		
		//* Edges
		//Seeder
		// Connect to Register
		graph.addLogicalEdge(seeder, hostDataCache);
		
		//Scheduler
		// Connect to Timer
		graph.addLogicalEdge(scheduler, schedulerTimer);
		// Connect to Timer Switcher
		graph.addLogicalEdge(schedulerTimer, schedulerTimerSwitcher);
		// Direct connect to HTML Downloader
		graph.addLogicalEdge(schedulerTimerSwitcher, htmlDownloader);
		// Connect to Virtual vertex of HatTrie RobotsRecheck
		graph.addLogicalEdge(schedulerTimerSwitcher.getOutputQueueHandle(1), hatTrieVirtualRobotsRecheck.getInputQueueHandle(2));
		// Its three outputs go, in order, to the HTML downloader, the robots recheck and the
		// robots downloader.
		graph.addLogicalEdge(hatTrieVirtualRobotsRecheck, hatTrieRobotsSwitcher);
		
		//HTML Downloader
		// connect to File Type Switcher
		graph.addLogicalEdge(htmlDownloader, fileTypeSwitcher);
		// connect to sched's finished url input
		graph.addLogicalEdge(htmlDownloader.getDefaultOutputQueueHandle(), schedulerFinishedUrlInput);
		//Error Count
		graph.addLogicalEdge(htmlDownloader, counter);
		
		//Data Store
		graph.addLogicalEdge(htmlDownloader, dataStore);
		
		//File Type Switcher
		graph.addLogicalEdge(fileTypeSwitcher, parser);
		
		//Parser
		// Connect to url filter
		graph.addLogicalEdge(parser, urlFilter);
		
		//URL Format Filter
		// connect to Explicit Filter
		graph.addLogicalEdge(urlFilter, explicitFilter);
		
		//Explicit Filter
		// Explicit Filter to LRU Cache
		graph.addLogicalEdge(explicitFilter, lruCache);
		
		//LRU Cache
		// connect to bloom filter
		graph.addLogicalEdge(lruCache, bloomFilter);
		// Normal LRU output and evicted entries both reach the Bloom filter, through different
		// queues.
		graph.addLogicalEdge(lruVictimOutput, bloomNewElementInput);
		
		//Bloom Filter
		// connect to Url Register
		graph.addLogicalEdge(bloomFilter, hostDataCache);
		
		//Hatrie
		// connect to hatrieSwitcher
		graph.addLogicalEdge(hostDataCache, hatTrieSwitcher);
		
		//Hatie Switcher
		// switch : to DNS
		graph.addLogicalEdge(hatTrieSwitcher.getOutputQueueHandle(0), dns.getDefaultInputQueueHandle());
		// swtich : to Scheduler
		graph.addLogicalEdge(hatTrieSwitcher.getOutputQueueHandle(1), scheduler.getDefaultInputQueueHandle());
		// switch : robotsCheck
		graph.addLogicalEdge(hatTrieSwitcher.getOutputQueueHandle(2), robotsCheckVirtual.getDefaultInputQueueHandle());
		
		//DNS
		graph.addLogicalEdge(dns.getDefaultOutputQueueHandle(), hatTrieVirtualIPPut.getInputQueueHandle(1));
		// Once the DNS result is registered in the cache, the IP-put view forwards it to the
		// scheduler.
		graph.addLogicalEdge(hatTrieVirtualIPPut, scheduler);
		
		
		graph.addLogicalEdge(robotsCheckVirtual, scheduler);		//robotsCheck Accept to Scheduelr
		
		// switch : HTML Download
		graph.addLogicalEdge(hatTrieRobotsSwitcher.getOutputQueueHandle(0), htmlDownloader.getDefaultInputQueueHandle());
		// swtich : RobotsCheck
		graph.addLogicalEdge(hatTrieRobotsSwitcher.getOutputQueueHandle(1), robotsRecheckVirtual.getDefaultInputQueueHandle());
		// swtich : RobotsDownload
		graph.addLogicalEdge(hatTrieRobotsSwitcher.getOutputQueueHandle(2), robotsDownloader.getDefaultInputQueueHandle());
		
		// RobotsDownloader
		graph.addLogicalEdge(robotsDownloader, robotsDownloaderSwitcher);
		
		//RobotsDownloader Switcher
		graph.addLogicalEdge(robotsDownloaderSwitcher.getOutputQueueHandle(0), robotsStore.getDefaultInputQueueHandle());
		// The same switcher output feeds two consumers: one stores the raw file and the other
		// parses it.
		graph.addLogicalEdge(robotsDownloaderSwitcher.getOutputQueueHandle(0), robotsProcessor.getInputQueueHandle(1));
		graph.addLogicalEdge(robotsDownloaderSwitcher.getOutputQueueHandle(1), hatTrieVirtualRobotsPut.getInputQueueHandle(3));
		graph.addLogicalEdge(robotsDownloaderSwitcher.getOutputQueueHandle(2), schedulerFinishedUrlInput);
		
		// Processed robots data joins the switcher's output 1 on the cache's registration queue,
		// index 3.
		graph.addLogicalEdge(robotsProcessor.getDefaultOutputQueueHandle(), hatTrieVirtualRobotsPut.getInputQueueHandle(3));
		// After robots data is registered, output goes both to the scheduler's finished-URL queue
		// and to its default input.
		graph.addLogicalEdge(hatTrieVirtualRobotsPut.getDefaultOutputQueueHandle(),schedulerFinishedUrlInput);
		graph.addLogicalEdge(hatTrieVirtualRobotsPut.getDefaultOutputQueueHandle(), scheduler.getDefaultInputQueueHandle());
		
		// After a recheck, this switcher sends allowed URLs on to the HTML downloader and reports
		// output 1 to the scheduler as finished.
		graph.addLogicalEdge(robotsRecheckVirtual, robotsProcSwitcher);
		graph.addLogicalEdge(robotsProcSwitcher, htmlDownloader);
		
		graph.addLogicalEdge(robotsProcSwitcher.getOutputQueueHandle(1), schedulerFinishedUrlInput);
		
		return new QueueLinkerJob(graph);
	}
	
	/**
	 * Default entry point used by main; it runs the job locally with statistics logging.
	 */
	public void execute() throws ClientException, IOException{
		localStart();
	}
	
	public static void main(String[] args) throws ClientException, IOException, InterruptedException, KeeperException, RestoreException {
		QueueLinkerCrawlerNIIJob niiCrawl = new QueueLinkerCrawlerNIIJob();
		
		// Checking args.length first lets a run with no arguments fall through to local execution
		// instead of failing. Any argument other than "start" or "restore" also runs locally.
		if(args.length > 0 && args[0].equals("start")){
			niiCrawl.start();
		}else if(args.length > 0 && args[0].equals("restore")){
			niiCrawl.restore();
		}else{
			niiCrawl.execute();
		}
		niiCrawl.writer.close(); // start and restore write no statistics
	}
	
}
