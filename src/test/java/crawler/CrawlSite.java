/*
 * Runs a job on the local client and waits for it, then reads back every record from the data
 * files that the run added to the folder.
 */
package crawler;

import crawler.data.DownloadedData;
import crawler.tools.DownloadFileReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.queuelinker.client.Client;
import jp.queuelinker.client.QueueLinkerClientFactory;
import jp.queuelinker.client.QueueLinkerJob;

/** Test helper: runs a crawl job to its end and reads back the data files that it wrote. */
public final class CrawlSite {
	private CrawlSite() {
	}

	public static List<DownloadedData> crawl(QueueLinkerJob job, String dir) throws Exception {
		new File(dir).mkdirs();
		// Names that were there before the run are left out, so records from earlier crawls into
		// the same folder are not counted.
		List<String> before = Arrays.asList(new File(dir).list());
		Client client = QueueLinkerClientFactory.getLocalClient();
		// joinJob blocks until the job ends, so every data file is complete before it is read.
		client.joinJob(client.startJob(job));
		List<DownloadedData> records = new ArrayList<DownloadedData>();
		for (String name : new File(dir).list()) {
			if (name.startsWith("data-") && !before.contains(name)) {
				read(dir + "/" + name, records);
			}
		}
		return records;
	}

	private static void read(String file, List<DownloadedData> records) throws IOException {
		DownloadFileReader reader = new DownloadFileReader(file);
		while (reader.hasNext()) {
			records.add(reader.next());
		}
	}
}
