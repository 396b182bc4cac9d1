/*
 * Builds and runs a local QueueLinker job for testing the scheduler. A Seeder feeds the Scheduler,
 * whose output goes through SchedulerTimer to a three-way switcher. The switcher sends URLs to
 * Downloader or RobotsTextDownloader, and both of those send new and finished URLs back into the
 * Scheduler's two inputs, closing a loop. Each downloader logs every URL it takes to a shared
 * writer. After about thirty seconds the writer is closed, and ResultCheckMain can then check the
 * log against NANO_INTERVAL.
 */
package crawler.test.scheduler;

import crawler.data.ResolvedURL;
import crawler.data.URLString;
import crawler.modules.HatTrieRobotsSwitcher;
import crawler.modules.MiscConstant;
import crawler.modules.Scheduler;
import crawler.modules.SchedulerTimer;
import crawler.modules.Seeder;
import crawler.util.ByteConverter;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;

import jp.queuelinker.client.Client;
import jp.queuelinker.client.ClientException;
import jp.queuelinker.client.InputQueueHandle;
import jp.queuelinker.client.LogicalGraph;
import jp.queuelinker.client.LogicalVertex;
import jp.queuelinker.client.OutputQueueHandle;
import jp.queuelinker.client.QueueLinkerClientFactory;
import jp.queuelinker.client.QueueLinkerJob;
import jp.queuelinker.client.SwitcherVertex;

public class TestRunMain {
	/**
	 * 5000000000 ns is five seconds. The same value is given to SchedulerTimer and used by
	 * ResultCheckMain as the gap that repeats of one IP must exceed.
	 */
	public final static long NANO_INTERVAL = 5000000000L;
	/**
	 * A single generator instance is passed to both downloader vertices as their constructor
	 * argument.
	 */
	private final TestUrlGenerator generator = new TestUrlGenerator();
	/**
	 * The writer is opened in the static initializer, so it exists before any module writes to it.
	 * If the open fails, the process exits with -1. Both downloader classes write to it and
	 * synchronize on it.
	 */
	static BufferedWriter writer;
	static {
		try {
			writer = new BufferedWriter(new FileWriter("test/TestOut.txt"));
		} catch (IOException e) {
			System.err.println("A File open error occurred in RobotsTextDownloader.");
			System.exit(-1);
		}
	}
	/**
	 * Starts the job, waits up to thirty seconds, then closes the log. An interrupt cuts the wait
	 * short. After the close, a module's next write throws IOException, which makes its execute
	 * method return.
	 */
	public void start() throws IOException, ClientException {
		QueueLinkerJob job = buildJob();
		Client queueLinker = QueueLinkerClientFactory.getLocalClient();
		queueLinker.startJob(job);
		
		try {
			Thread.sleep(30000);
		} catch (InterruptedException e) {
		}
		
		try {
			writer.close();
		} catch (IOException e) {
		}
	}
	
	
	/**
	 * Builds one seed whose IP bytes come from the int 10000, with 2 as the third constructor
	 * argument.
	 */
	private ResolvedURL[] createSeeds() throws MalformedURLException {
		ResolvedURL[] seeds = new ResolvedURL[1];
		seeds[0] = new ResolvedURL(
			new URLString("http://www.google.co.jp"),
			ByteConverter.getByteArrayOfInt(10000),
			2);
		return seeds;
	}
	public QueueLinkerJob buildJob() throws MalformedURLException {
		LogicalGraph graph = new LogicalGraph();
		
		LogicalVertex seeder = graph.addLogicalVertex(Seeder.class);
		seeder.addConstructorArgument("seeds", createSeeds());
		OutputQueueHandle seederOutput = seeder.getDefaultOutputQueueHandle();
		
		LogicalVertex scheduler = graph.addLogicalVertex(Scheduler.class);
		scheduler.addConstructorArgument("boxCount", MiscConstant.BOX_COUNT);
		scheduler.addConstructorArgument("queueCount", 65536);
		scheduler.addConstructorArgument("urlLimitPerQueue", MiscConstant.URL_LIMIT_PER_QUEUE);
		InputQueueHandle newUrlInput = scheduler.getDefaultInputQueueHandle();
		InputQueueHandle finishedUrlInput = scheduler.addInputQueue("FinishedUrlInput");
		OutputQueueHandle schedulerOutput = scheduler.getDefaultOutputQueueHandle();
		
		LogicalVertex schedulerTimer = graph.addLogicalVertex(SchedulerTimer.class);
		schedulerTimer.addConstructorArgument("interval", NANO_INTERVAL);
		InputQueueHandle timerInput = schedulerTimer.getDefaultInputQueueHandle();
		// The switcher has three outputs: 0 and 1 both feed the Downloader's input, and 2 feeds
		// the robots downloader. How HatTrieRobotsSwitcher chooses among them is not decided here.
		SwitcherVertex timerSwitcher = graph.addFlowSwitcher(HatTrieRobotsSwitcher.class, 3);
		graph.addLogicalEdge(schedulerTimer, timerSwitcher);
		OutputQueueHandle timerToDownload = timerSwitcher.getOutputQueueHandle(0);
		OutputQueueHandle timerToDownloadWithRobots = timerSwitcher.getOutputQueueHandle(1);
		OutputQueueHandle timerToRobotsRecheck = timerSwitcher.getOutputQueueHandle(2);
		
		LogicalVertex downloader = graph.addLogicalVertex(Downloader.class);
		downloader.addConstructorArgument("generator", generator);
		// These queue names must match the strings each module looks up in execute, or getInput
		// and getOutputQueue will not find them.
		InputQueueHandle downloaderInput = downloader.addInputQueue("DownloaderInput");
		OutputQueueHandle downloaderFinishOutput = downloader.addOutputQueue("FinishedUrlOutput");
		OutputQueueHandle downloaderNewUrlOutput = downloader.addOutputQueue("NewUrlOutput");
		
		LogicalVertex robotsDownloader = graph.addLogicalVertex(RobotsTextDownloader.class);
		robotsDownloader.addConstructorArgument("generator", generator);
		InputQueueHandle robotsInput = robotsDownloader.addInputQueue("RobotsDownloaderInput");
		OutputQueueHandle robotsFinishOutput = robotsDownloader.addOutputQueue("FinishedUrlOutput");
		OutputQueueHandle robotsNewUrlOutput = robotsDownloader.addOutputQueue("NewUrlOutput");
		
		// New URLs from the seeder and from both downloaders share the Scheduler's default input.
		// Finished URLs from both downloaders share FinishedUrlInput.
		graph.addLogicalEdge(seederOutput, newUrlInput);
		graph.addLogicalEdge(schedulerOutput, timerInput);
		graph.addLogicalEdge(timerToDownload, downloaderInput);
		graph.addLogicalEdge(timerToDownloadWithRobots, downloaderInput);
		graph.addLogicalEdge(timerToRobotsRecheck, robotsInput);
		graph.addLogicalEdge(downloaderNewUrlOutput, newUrlInput);
		graph.addLogicalEdge(downloaderFinishOutput, finishedUrlInput);
		graph.addLogicalEdge(robotsNewUrlOutput, newUrlInput);
		graph.addLogicalEdge(robotsFinishOutput, finishedUrlInput);

		QueueLinkerJob job = new QueueLinkerJob(graph);
		return job;
	}
	
	public static void main(String[] args) throws IOException, ClientException {
		TestRunMain test = new TestRunMain();
		test.start();
	}
}
