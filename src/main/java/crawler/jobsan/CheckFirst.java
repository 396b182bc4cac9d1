/*
 * Passes every URL through unchanged, but ahead of the first URL seen for each host it also emits
 * that host's root URL, built as protocol + "://" + host, carrying the same option. It pulls from
 * the default input and pushes to the default output until a stop is requested.
 */
package crawler.jobsan;

import crawler.data.URLString;

import java.net.MalformedURLException;
import java.util.HashSet;

import jp.queuelinker.log.LoggerService;
import jp.queuelinker.module.InputQueue;
import jp.queuelinker.module.InputStaff;
import jp.queuelinker.module.OutputQueue;
import jp.queuelinker.module.OutputStaff;
import jp.queuelinker.module.QueueLinkerService;
import jp.queuelinker.module.base.PullModule;

public class CheckFirst extends PullModule<URLString, URLString> {

	/**
	 * Hosts already seen by this instance. Entries are only ever added.
	 */
	final HashSet<String> hostNames = new HashSet<String>();
	
	public CheckFirst() {
	}

	public void execute(InputStaff<URLString> inputStaff,
			OutputStaff<URLString> outputStaff, 
			QueueLinkerService linkerService) {
		InputQueue<URLString> input = inputStaff.getDefaultInputQueue();
		OutputQueue<URLString> output = outputStaff.getDefaultOutputQueue();
		LoggerService logger = linkerService.getLogger();
		while(!linkerService.stopRequested()) {
			try {
				URLString url = input.take();
				if(!hostNames.contains(url.getHost())) {
					hostNames.add(url.getHost());
					output.put(new URLString(url.getProtocol() + "://" +
								url.getHost(), url.getOption()));
					logger.debug("New Host: " + url.getHost() + " Num: " + url.getOption());
				} 
				// This runs for both new and known hosts, so for a new host the root URL comes
				// first and the input URL is never dropped.
				output.put(url);
			} catch(InterruptedException e) {
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
	}
	
}
