/*
 * Builds the crawler's QueueLinker job graph and runs it in one of three ways, chosen by the first
 * command-line argument: locally, through a client located via ZooKeeper, or by restoring saved
 * snapshots. buildJob registers each module as a vertex with its constructor arguments and input
 * hash coders, then wires queues into a cycle. URLs run from the scheduler through the HTML
 * downloader, the parse and filter stages, CheckFirst and the host cache, then back to the
 * scheduler, with a second loop through the robots downloader and processor. Only local mode polls
 * job statistics, about once a second, and appends them to count.log.
 */
package crawler.jobsan;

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
import crawler.modules.ParseModule;
import crawler.modules.ParseModuleForJob;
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
 * Instances hold only the statistics writer. buildJob is static and needs no instance.
 */
public final class JobSanCrawlerMain {
	private final BufferedWriter writer;
	/**
	 * Parent directory for count.log and for both DataStoreModule directories, so it must exist
	 * before the constructor runs.
	 */
	private static final String workingDir = "/work/crawldata";
	
	/**
	 * new FileWriter(String) creates or truncates count.log, so any run, whatever its mode, starts
	 * with an empty log. An IOException here ends main before a mode is chosen.
	 */
	public JobSanCrawlerMain() throws IOException {
		writer = new BufferedWriter(new FileWriter(workingDir + "/count.log"));
	}
	
	/**
	 * ローカルに接続してQueueLinkerServiceを起動する
	 * @throws ClientException
	 */
	public void localStart() throws ClientException, IOException {
		QueueLinkerJob job = buildJob();
		
		Client queueLinker = QueueLinkerClientFactory.getLocalClient();
		JobHandle jobHandle = queueLinker.startJob(job); 
		// Loops until the process ends, so main's close is never reached in this mode. An
		// interrupt is only printed and the loop goes on, while an IOException or ClientException
		// from printStat propagates and ends it.
		while(true) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			printStat(queueLinker, job, jobHandle);
		}
	}

	private void printStat(Client queueLinker, QueueLinkerJob job,
			JobHandle jobHandle) throws IOException, ClientException {
		JobStatistics stats = queueLinker.getJobStatistics(jobHandle);
		// A null result skips this tick entirely, so no timestamp line is written without data.
		if(stats == null) {
			return;
		}
		// Each block is a date line, then one line per vertex of the job's graph, then three empty
		// lines as a separator.
		writer.write(new Date().toString() + "\n");
		LogicalGraph graph = job.getVertexGraph();
		Iterator<Vertex> iter = graph.iteratorOfVertex();
		while(iter.hasNext()) {
			Vertex v = iter.next();
			// Columns are name, context waiting count, thread waiting count and consumed memory. A
			// vertex with counts 4 and 0 and memory 2048 gives "<name> 4 0 2048".
			JobStatistics.JobStat stat = stats.getStat(v);
			writer.write(String.format("%s %d %d %d\n", v.getName(), stat.getContextWaitingCount(),
					stat.getThreadWaitingCount(), stat.getConsumedMemory()));
		}
		writer.write("\n\n\n");
		// Flushing on every tick makes each block readable in the file while the job runs.
		writer.flush();
	}
	
	/**
	 * Restores every snapshot the local client lists, in list order. An empty list does nothing,
	 * and the first failing restore throws and skips the rest.
	 */
	public void restore() throws ClientException, UnknownHostException, RestoreException {
		Client queueLinker = QueueLinkerClientFactory.getLocalClient();
		List<SnapShotHandle> snapshots = queueLinker.getAllSnapShots();
		for(SnapShotHandle snapshot : snapshots) {
			queueLinker.restore(snapshot);
		}		
	}
	/**
	 * リモートに接続してQueueLinkerServiceを起動する
	 * @throws ClientException 
	 * @throws KeeperException 
	 * @throws InterruptedException 
	 * @throws IOException 
	 */
	public void start() throws IOException, InterruptedException, KeeperException, ClientException {
		// The connect string comes from the system property crawler.zookeeper, falling back to the
		// built-in default. 30000 is passed through unchanged as the second argument.
		Client client = QueueLinkerClientFactory.getClientWithZookeeper(System.getProperty("crawler.zookeeper", "203.0.113.10:2181"), 30000);
		QueueLinkerJob job = buildJob(); 
		JobHandle jobHandle = client.startJob(job); 
		// After starting, the job is joined through its handle. No statistics are polled in this
		// mode.
		client.joinJob(jobHandle);
	}
	
	/**
	 * QueueLinkerServiceのジョブグラフを組み立てる
	 * @return ジョブグラフ
	 * @throws FileNotFoundException 
	 */
	public static QueueLinkerJob buildJob() throws FileNotFoundException {
		// Each call builds a fresh graph. Vertices are declared first, then edges. An edge links
		// two vertices or, where a specific path is needed, two queue handles, and several edges
		// may share one source or target queue.
		final LogicalGraph graph = new LogicalGraph();
		
		//
		// 各ロジカルノードを追加する
		//
		
		
		final LogicalVertex seeder = graph.addLogicalVertex(Seeder.class,
															Seeder.getProperty());
		seeder.addConstructorArgument("seedFilePath", "misc/job-san_seed_2nd.txt");
		
		final LogicalVertex scheduler = graph.addLogicalVertex(Scheduler.class, 
																  Scheduler.getProperty());
		// The Scheduler arguments are box count, queue count and per-queue URL limit, in that
		// order.
		scheduler.setConstructorArgument(Scheduler.createConstractorArguments(MiscConstant.BOX_COUNT, MiscConstant.QUEUE_COUNT, MiscConstant.URL_LIMIT_PER_QUEUE));
		// Four edges below deliver into this queue: the HTML downloader's default output,
		// robotsDownloaderSwitcher output 2, the robots-put host cache view's default output, and
		// robotsProcSwitcher output 1.
		final InputQueueHandle schedulerFinishedUrlInput = scheduler.addInputQueue("FinishedUrlInput");
		scheduler.setInputHashCoder(schedulerFinishedUrlInput, new IPHashCoder());
		// Both scheduler inputs get the same coder kind.
		scheduler.setInputHashCoder(scheduler.getDefaultInputQueueHandle(), new IPHashCoder());
		
		final LogicalVertex schedulerTimer = graph.addLogicalVertex(SchedulerTimer.class, 
				  													SchedulerTimer.getProperty());
		// The timer's output goes to a two-way switcher. Its whole-vertex edge feeds the HTML
		// downloader, and output 1 feeds the robots-recheck view of the host cache.
		schedulerTimer.setConstructorArgument(SchedulerTimer.createConstructorArgument(MiscConstant.TIMER_INTERVAL));
		final SwitcherVertex schedulerTimerSwitcher = 
			graph.addFlowSwitcher(SchedulerTimeOutputSwitcher.class, 2);
		
		
		final LogicalVertex hostDataCache = 
			graph.addLogicalVertex(HostDataCacheModule.class,
                                   HostDataCacheModule.getProperty());
		// Edges below reach these three queues by index 1, 2 and 3 rather than by handle, so this
		// order of addInputQueue calls and those indices must stay in step.
		hostDataCache.addInputQueue("IPRegistering", 
												new HostHashCoder());
		hostDataCache.addInputQueue("RobotsTxtCheck", 
											new HostHashCoder());
		hostDataCache.addInputQueue("RobotsTxtRegister", 
				new HostHashCoder());
		// The default input also uses HostHashCoder, so all four host cache inputs share one coder
		// kind.
		hostDataCache.setInputHashCoder(hostDataCache.getDefaultInputQueueHandle(), new HostHashCoder());
		
		// These three virtual vertices each refer to hostDataCache, and each is fed through a
		// different input index: IP put at 1, robots recheck at 2, robots put at 3.
		final VirtualVertex hatTrieVirtualIPPut = graph.addVirtualVertex(hostDataCache);
		final VirtualVertex hatTrieVirtualRobotsRecheck = graph.addVirtualVertex(hostDataCache);
		final VirtualVertex hatTrieVirtualRobotsPut = graph.addVirtualVertex(hostDataCache);
		
		
		// hatTrieSwitcher sends output 0 to DNS, 1 to the scheduler and 2 to the robots-check
		// view. hatTrieRobotsSwitcher sends 0 to the HTML downloader, 1 to the robots-recheck view
		// and 2 to the robots downloader.
		final SwitcherVertex hatTrieSwitcher = 
			graph.addFlowSwitcher(HatTrieOutputSwitcher.class, 3);
		final SwitcherVertex hatTrieRobotsSwitcher = 
			graph.addFlowSwitcher(HatTrieRobotsSwitcher.class, 3);

		
		final LogicalVertex htmlDownloader = 
			graph.addLogicalVertex(Downloader.class,
									Downloader.getProperty());
		// Downloader is registered twice. This one uses HTML_LENGTH_LIMIT and a URLHashCoder. The
		// robots one below uses ROBOTS_LENGTH_LIMIT and sets no coder. Both share the user agent
		// and timeouts.
		htmlDownloader.setInputHashCoder(htmlDownloader.getDefaultInputQueueHandle(), new URLHashCoder());
		htmlDownloader.setConstructorArgument(Downloader.createConstructorArguments(MiscConstant.HTML_LENGTH_LIMIT, 
				MiscConstant.USER_AGENT,
				MiscConstant.CONNECTION_TIMEOUT, MiscConstant.SOCKET_TIMEOUT));
		
		final LogicalVertex dataStore = 
			graph.addLogicalVertex(DataStoreModule.class);
		// The size argument 1024*1024*1024 evaluates to 1073741824 (2^30), which still fits in an
		// int. robotsStore gets the same size in its own subdirectory.
		dataStore.setConstructorArgument(DataStoreModule.createConstractorArguments(
				workingDir + "/data", 1024*1024*1024));

		final LogicalVertex robotsStore = 
			graph.addLogicalVertex(DataStoreModule.class);
		robotsStore.setConstructorArgument(DataStoreModule.createConstractorArguments(
				workingDir + "/robots", 1024*1024*1024));
		
		final SwitcherVertex fileTypeSwitcher = 
			graph.addFlowSwitcher(FileTypeSwitcher.class, 2);
		
		final LogicalVertex robotsDownloader = graph.addLogicalVertex(Downloader.class, Downloader.getProperty());
		robotsDownloader.setConstructorArgument(Downloader.createConstructorArguments(MiscConstant.ROBOTS_LENGTH_LIMIT,
				MiscConstant.USER_AGENT, MiscConstant.CONNECTION_TIMEOUT, MiscConstant.SOCKET_TIMEOUT));
		// Output 0 fans out to both robotsStore and robotsProcessor input 1. Output 1 goes to the
		// robots-put host cache view, and output 2 to FinishedUrlInput.
		final SwitcherVertex robotsDownloaderSwitcher = graph.addFlowSwitcher(RobotsDownloaderOutputSwitcher.class, 3);
		
		
		final LogicalVertex parser = 
			graph.addLogicalVertex(ParseModuleForJob.class,
					ParseModule.getProperty()); 

		// Placed directly after the parser, so the depth test runs before the format, explicit,
		// LRU and bloom stages.
		final LogicalVertex depthFilter = graph.addLogicalVertex(DepthFilter.class);
		
		final LogicalVertex urlFilter = 
			graph.addLogicalVertex(URLFormatFilterModule.class,
					URLFormatFilterModule.getProperty());
		
		final LogicalVertex explicitFilter = 
			graph.addLogicalVertex(ExplicitFilterModule.class);
		// The black- and whitelist files are passed as named constructor arguments.
		explicitFilter.addConstructorArgument("BlackListFile", "misc/blacklist_domain.txt");
		explicitFilter.addConstructorArgument("WhiteListFile", "misc/whitelist_domain.txt");
		
		final LogicalVertex lruCache = 
			graph.addLogicalVertex(LRUCacheModule.class,
					LRUCacheModule.getProperty());
		// The default output feeds the bloom filter's default input, while this second output
		// feeds its NewElementInput.
		final OutputQueueHandle lruVictimOutput = lruCache.addOutputQueue("VictimOutput");
		lruCache.setInputHashCoder(lruCache.getDefaultInputQueueHandle(), new URLHashCoder());
		
		final LogicalVertex bloomFilter = 
			graph.addLogicalVertex(BloomFilterModule.class,
					BloomFilterModule.getProperty());
		final InputQueueHandle bloomNewElementInput = bloomFilter.addInputQueue("NewElementInput");
		bloomFilter.setInputHashCoder(bloomNewElementInput, new URLHashCoder());
		// The arguments are PREDICT_DATA_SIZE, HASH_FUNCTION_SIZE and ALLOWED_FALSE_POSITIVE_RATE,
		// in that order.
		bloomFilter.setConstructorArgument(
				BloomFilterModule.createConstructorArguments(MiscConstant.PREDICT_DATA_SIZE, MiscConstant.HASH_FUNCTION_SIZE, MiscConstant.ALLOWED_FALSE_POSITIVE_RATE));
		
		// Receives seeds straight from the Seeder and crawled links after the bloom filter. Its
		// seen-host set lives in instance memory.
		final LogicalVertex checkFirst = 
			graph.addLogicalVertex(CheckFirst.class);
		
		final LogicalVertex dns = 
			graph.addLogicalVertex(DomainNameResolverModule.class,
										DomainNameResolverModule.getProperty());
		
		final LogicalVertex robotsProcessor = graph.addLogicalVertex(RobotsTxtProcessorModule.class, RobotsTxtProcessorModule.getProperty());
		// GetInput becomes input 1, the index used by the edge from robotsDownloaderSwitcher
		// output 0.
		robotsProcessor.addInputQueue("GetInput", new HostHashCoder());
		robotsProcessor.setInputHashCoder(robotsProcessor.getDefaultInputQueueHandle(), new HostHashCoder());
		
		// The check view receives hatTrieSwitcher output 2 and feeds the scheduler. The recheck
		// view receives hatTrieRobotsSwitcher output 1 and feeds robotsProcSwitcher.
		final VirtualVertex robotsCheckVirtual = graph.addVirtualVertex(robotsProcessor);
		final VirtualVertex robotsRecheckVirtual = graph.addVirtualVertex(robotsProcessor);
		
		// Its whole-vertex edge goes to the HTML downloader, and output 1 goes to
		// FinishedUrlInput.
		final SwitcherVertex robotsProcSwitcher = graph.addFlowSwitcher(RobotsProcSwitcher.class, 2);
		
		// Like both stores, the counter only receives, from the HTML downloader, and has no
		// outgoing edge.
		final LogicalVertex counter = graph.addLogicalVertex(DownloadErrorCounter.class, DownloadErrorCounter.getProperty());
		
		//
		// 各ロジカルエッジを追加する
		//
	
		graph.addLogicalEdge(seeder, checkFirst);
		// Main cycle: scheduler, timer, switcher, HTML downloader, file type switcher, parser,
		// filters, CheckFirst, host cache, then back to the scheduler via hatTrieSwitcher
		// directly, via DNS, or via the robots-check view.
		graph.addLogicalEdge(scheduler, schedulerTimer);
		graph.addLogicalEdge(schedulerTimer, schedulerTimerSwitcher);
		graph.addLogicalEdge(schedulerTimerSwitcher, htmlDownloader);//0
		graph.addLogicalEdge(schedulerTimerSwitcher.getOutputQueueHandle(1),
								hatTrieVirtualRobotsRecheck.getInputQueueHandle(2));
		graph.addLogicalEdge(hatTrieVirtualRobotsRecheck, hatTrieRobotsSwitcher);
		graph.addLogicalEdge(htmlDownloader, fileTypeSwitcher);
		// The HTML downloader fans out four ways: file type switcher, FinishedUrlInput, error
		// counter and data store.
		graph.addLogicalEdge(htmlDownloader.getDefaultOutputQueueHandle(), schedulerFinishedUrlInput);
		graph.addLogicalEdge(htmlDownloader, counter);
		graph.addLogicalEdge(htmlDownloader, dataStore);
		graph.addLogicalEdge(fileTypeSwitcher, parser);
		graph.addLogicalEdge(parser, depthFilter);
		graph.addLogicalEdge(depthFilter, urlFilter);
		graph.addLogicalEdge(urlFilter, explicitFilter);
		graph.addLogicalEdge(explicitFilter, lruCache);
		graph.addLogicalEdge(lruCache, bloomFilter);
		graph.addLogicalEdge(lruVictimOutput, bloomNewElementInput);
		graph.addLogicalEdge(bloomFilter, checkFirst);
		graph.addLogicalEdge(checkFirst, hostDataCache);
		graph.addLogicalEdge(hostDataCache, hatTrieSwitcher);
		graph.addLogicalEdge(hatTrieSwitcher.getOutputQueueHandle(0),
								dns.getDefaultInputQueueHandle());
		graph.addLogicalEdge(hatTrieSwitcher.getOutputQueueHandle(1),
								scheduler.getDefaultInputQueueHandle());
		graph.addLogicalEdge(hatTrieSwitcher.getOutputQueueHandle(2),
								robotsCheckVirtual.getDefaultInputQueueHandle());
		// DNS results return to the host cache through the IP put view at input 1, whose output
		// goes to the scheduler.
		graph.addLogicalEdge(dns.getDefaultOutputQueueHandle(), hatTrieVirtualIPPut.getInputQueueHandle(1));
		graph.addLogicalEdge(hatTrieVirtualIPPut, scheduler);
		graph.addLogicalEdge(robotsCheckVirtual, scheduler);
		graph.addLogicalEdge(hatTrieRobotsSwitcher.getOutputQueueHandle(0),
				htmlDownloader.getDefaultInputQueueHandle());
		graph.addLogicalEdge(hatTrieRobotsSwitcher.getOutputQueueHandle(1),
				robotsRecheckVirtual.getDefaultInputQueueHandle());
		graph.addLogicalEdge(hatTrieRobotsSwitcher.getOutputQueueHandle(2),
				robotsDownloader.getDefaultInputQueueHandle());
		graph.addLogicalEdge(robotsDownloader, robotsDownloaderSwitcher);
		graph.addLogicalEdge(robotsDownloaderSwitcher.getOutputQueueHandle(0), robotsStore.getDefaultInputQueueHandle());
		graph.addLogicalEdge(robotsDownloaderSwitcher.getOutputQueueHandle(0), robotsProcessor.getInputQueueHandle(1));
		graph.addLogicalEdge(robotsDownloaderSwitcher.getOutputQueueHandle(1), hatTrieVirtualRobotsPut.getInputQueueHandle(3));
		graph.addLogicalEdge(robotsDownloaderSwitcher.getOutputQueueHandle(2), schedulerFinishedUrlInput);
		// Input 3 of the robots-put view is fed both by the processor and by
		// robotsDownloaderSwitcher output 1. That view's default output reaches both scheduler
		// inputs.
		graph.addLogicalEdge(robotsProcessor.getDefaultOutputQueueHandle(), hatTrieVirtualRobotsPut.getInputQueueHandle(3));
		graph.addLogicalEdge(hatTrieVirtualRobotsPut.getDefaultOutputQueueHandle(), schedulerFinishedUrlInput);
		graph.addLogicalEdge(hatTrieVirtualRobotsPut.getDefaultOutputQueueHandle(), scheduler.getDefaultInputQueueHandle());
		graph.addLogicalEdge(robotsRecheckVirtual, robotsProcSwitcher);
		graph.addLogicalEdge(robotsProcSwitcher, htmlDownloader);
		graph.addLogicalEdge(robotsProcSwitcher.getOutputQueueHandle(1), schedulerFinishedUrlInput);
		
		//
		// 各ジョブをロジカルグラフに基づいて組み立てる
		//
		final QueueLinkerJob job = new QueueLinkerJob(graph);
		return job;
	}
	
	public static void main(String[] args) throws ClientException, ClassNotFoundException, RestoreException, IOException, InterruptedException, KeeperException {
		JobSanCrawlerMain jobMain = new JobSanCrawlerMain();
		// "start" runs through the ZooKeeper client, "restore" replays snapshots, and anything
		// else runs locally. The length checks keep an empty args array from throwing.
		if(args.length > 0 && args[0].equals("start")) {
			jobMain.start();
		} else if(args.length > 0 && args[0].equals("restore")) {
			jobMain.restore();
		} else {
			jobMain.localStart();
		}
		jobMain.writer.close(); // start and restore write no statistics
		
	}

}
