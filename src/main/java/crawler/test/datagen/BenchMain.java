/*
 * Builds a two-vertex cyclic job and starts it on a local client. BenchModule replays resolved
 * URLs from the file that DatagenMain writes and sends them to the Scheduler. The Scheduler sends
 * lists back to BenchModule, and BenchModule's FinishQueue feeds the Scheduler's FinishedUrlInput.
 */
package crawler.test.datagen;

import crawler.data.IPHashCoder;
import crawler.modules.MiscConstant;
import crawler.modules.Scheduler;

import java.net.UnknownHostException;

import jp.queuelinker.client.Client;
import jp.queuelinker.client.ClientException;
import jp.queuelinker.client.InputQueueHandle;
import jp.queuelinker.client.LogicalGraph;
import jp.queuelinker.client.LogicalVertex;
import jp.queuelinker.client.OutputQueueHandle;
import jp.queuelinker.client.QueueLinkerClientFactory;
import jp.queuelinker.client.QueueLinkerJob;

public class BenchMain {

	public QueueLinkerJob buildJob() {
		LogicalGraph graph = new LogicalGraph();
		
		LogicalVertex fileSource = graph.addLogicalVertex(BenchModule.class);
		fileSource.addConstructorArgument("FILE_NAME", "/work/generated/simfile");
		OutputQueueHandle finishQueue = fileSource.addOutputQueue("FinishQueue");
		
		LogicalVertex scheduler = graph.addLogicalVertex(Scheduler.class, Scheduler.getProperty());
		scheduler.setConstructorArgument(Scheduler.createConstractorArguments(MiscConstant.BOX_COUNT, MiscConstant.QUEUE_COUNT, MiscConstant.URL_LIMIT_PER_QUEUE));
		InputQueueHandle schedulerFinishedUrlInput = scheduler.addInputQueue("FinishedUrlInput");
		// Both scheduler inputs, the added FinishedUrlInput and the default one, use IPHashCoder.
		scheduler.setInputHashCoder(schedulerFinishedUrlInput, new IPHashCoder());
		scheduler.setInputHashCoder(scheduler.getDefaultInputQueueHandle(), new IPHashCoder());
		
		graph.addLogicalEdge(fileSource, scheduler);
		graph.addLogicalEdge(finishQueue, schedulerFinishedUrlInput);
		// This edge closes the loop: BenchModule blocks on take() until the Scheduler sends its
		// first list down this edge.
		graph.addLogicalEdge(scheduler, fileSource);
		
		return new QueueLinkerJob(graph);
	}

	public void execute() throws UnknownHostException, ClientException {
		QueueLinkerJob job = buildJob();
		Client queueLinker = QueueLinkerClientFactory.getLocalClient();
		queueLinker.startJob(job);
	}

	public static void main(String[] args) throws UnknownHostException, ClientException {
		BenchMain bench = new BenchMain();
		bench.execute();
	}

}
