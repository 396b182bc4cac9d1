/*
 * Runs as a pull module that takes URLs from the queue named DownloaderInput and records each one
 * in the shared test log. For each URL it sends the URLs made by the generator to NewUrlOutput,
 * then sends the taken URL itself to FinishedUrlOutput. It loops until the service asks it to
 * stop.
 */
package crawler.test.scheduler;

import crawler.data.ResolvedURL;
import crawler.util.ByteConverter;

import java.io.IOException;
import java.util.List;

import jp.queuelinker.module.InputQueue;
import jp.queuelinker.module.InputStaff;
import jp.queuelinker.module.OutputQueue;
import jp.queuelinker.module.OutputStaff;
import jp.queuelinker.module.QueueLinkerService;
import jp.queuelinker.module.base.ConstructorArguments;
import jp.queuelinker.module.base.PullModule;

public class Downloader extends PullModule<ResolvedURL, ResolvedURL> {
	private final TestUrlGenerator generator;
	
	public Downloader(ConstructorArguments arguments) {
		super(arguments);
		generator = (TestUrlGenerator) arguments.getArgument("generator");
	}

	@Override
	public void execute(InputStaff<ResolvedURL> inputStaff,
			OutputStaff<ResolvedURL> outputStaff, QueueLinkerService service) {
		InputQueue<ResolvedURL> input = inputStaff.getInput("DownloaderInput");
		OutputQueue<ResolvedURL> newUrlOutput = outputStaff.getOutputQueue("NewUrlOutput");
		OutputQueue<ResolvedURL> finishedUrlOutput = outputStaff.getOutputQueue("FinishedUrlOutput");
		while(! service.stopRequested()) {
			try {
				ResolvedURL url = input.take();
				testout(url);
				List<ResolvedURL> newURLs = generator.generateNewUrls(url);
				for(ResolvedURL newUrl : newURLs) {
					newUrlOutput.put(newUrl);
				}
				// The finished URL is sent only after all of its new URLs have been queued.
				finishedUrlOutput.put(url);
				
			} catch (InterruptedException e) {
				
			} catch (IOException e) {
				System.err.println("A File write error occurred in Downloader.");
				return;
			}
			
		}
	}
	
	/**
	 * Writes one line of nanoTime followed by the IP as an int, which is the format
	 * ResultCheckMain reads. The lock on the shared writer is also taken by RobotsTextDownloader,
	 * so lines from the two modules never interleave.
	 */
	private void testout(ResolvedURL url) throws IOException {
		synchronized (TestRunMain.writer) {
			TestRunMain.writer.write(System.nanoTime() + " " +
					ByteConverter.getIntValue(url.getIPAddress()));
			TestRunMain.writer.newLine();
		}
	}

}
