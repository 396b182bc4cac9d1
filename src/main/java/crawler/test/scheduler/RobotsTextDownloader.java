/*
 * Runs as a pull module that takes URLs from RobotsDownloaderInput and records each one in the
 * shared test log. It sends a new ResolvedURL, built from the taken URL and its IP, to
 * NewUrlOutput. The third argument of that URL is 1 or 0, depending on the generator's hasRobots.
 * It then forwards the original URL to FinishedUrlOutput, and it loops until a stop is requested.
 */
package crawler.test.scheduler;

import crawler.data.ResolvedURL;
import crawler.util.ByteConverter;

import java.io.IOException;

import jp.queuelinker.module.InputQueue;
import jp.queuelinker.module.InputStaff;
import jp.queuelinker.module.OutputQueue;
import jp.queuelinker.module.OutputStaff;
import jp.queuelinker.module.QueueLinkerService;
import jp.queuelinker.module.base.ConstructorArguments;
import jp.queuelinker.module.base.PullModule;

public class RobotsTextDownloader extends PullModule<ResolvedURL, ResolvedURL> {
	private final TestUrlGenerator generator;
	
	public RobotsTextDownloader(ConstructorArguments arguments) {
		super(arguments);
		generator = (TestUrlGenerator)arguments.getArgument("generator");
	}

	@Override
	public void execute(InputStaff<ResolvedURL> inputStaff,
			OutputStaff<ResolvedURL> outputStaff, QueueLinkerService service) {
		InputQueue<ResolvedURL> input = inputStaff.getInput("RobotsDownloaderInput");
		OutputQueue<ResolvedURL> newUrlOutput = outputStaff.getOutputQueue("NewUrlOutput");
		OutputQueue<ResolvedURL> finishedUrlOutput = outputStaff.getOutputQueue("FinishedUrlOutput");
		while(! service.stopRequested()) {
			try {
				ResolvedURL url = input.take();
				testout(url);
				// With the TestUrlGenerator shown, hasRobots returns false, so the else branch
				// with 0 is taken.
				if(generator.hasRobots(url)) {
					newUrlOutput.put(new ResolvedURL(url, 
							url.getIPAddress(), 
							1));
				} else {
					newUrlOutput.put(new ResolvedURL(url, 
							url.getIPAddress(), 
							0));
				}
				
				finishedUrlOutput.put(url);
				
			} catch (InterruptedException e) {
				
			} catch (IOException e) {
				System.err.println("A File write error occurred in RobotsTextDownloader.");
				return;
			}
			
		}

	}
	
	/**
	 * Uses the same log line format and the same writer lock as Downloader, so both modules'
	 * entries land in one file that ResultCheckMain can read.
	 */
	private void testout(ResolvedURL url) throws IOException {
		synchronized (TestRunMain.writer) {
			TestRunMain.writer.write(System.nanoTime() + " " +
					ByteConverter.getIntValue(url.getIPAddress()));
			TestRunMain.writer.newLine();
		}
	}

}
