/*
 * Reads the log written by the downloader modules as pairs of a nanosecond timestamp and an int
 * IP. It reports the first IP that shows up again within the interval of its previous entry, and
 * stops there.
 */
package crawler.test.scheduler;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Scanner;

public class ResultCheckMain {
	private final Scanner scanner;
	private final long interval;
	private final HashMap<Integer, Long> lastTimestamps = new HashMap<Integer, Long>();

	public ResultCheckMain(String fileName, long interval) throws FileNotFoundException {
		scanner = new Scanner(new File(fileName));
		this.interval = interval;
	}
	
	public void check() {
		while(scanner.hasNext()) {
			long timestamp = scanner.nextLong();
			int ip = scanner.nextInt();
			if(lastTimestamps.containsKey(ip)) {
				long lastTimestamp = lastTimestamps.get(ip);
				// A gap equal to the interval also counts. For example, with an interval of
				// 5000000000, entries at 1000000000 and 6000000000 for the same IP give a gap of
				// exactly 5000000000, which is reported.
				if(timestamp - lastTimestamp <= interval) {
					System.err.println("An illegal scheduling for " + ip);
					System.err.println("timestamp: " + timestamp);
					System.err.println("lastTimestamp: " + lastTimestamp);
					scanner.close();
					return;
				}
			}
			
			// Only the latest timestamp per IP is kept, so each gap is measured from that IP's
			// previous entry.
			lastTimestamps.put(ip, timestamp);
		}
		
		scanner.close();
		
	}
	
	public static void main(String[] args) throws FileNotFoundException {
		ResultCheckMain dlCheck = new ResultCheckMain("test/TestOut.txt", TestRunMain.NANO_INTERVAL);
		dlCheck.check();
	}
}
