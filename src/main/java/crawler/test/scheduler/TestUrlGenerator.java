/*
 * Supplies made-up crawl data for the scheduler test: one seed, a robots check that returns false,
 * and ten new URLs per downloaded URL. The new URLs share one URL string and get random IPs, so
 * many of them repeat a host, which gives the scheduler's per-IP spacing something to enforce.
 */
package crawler.test.scheduler;

import crawler.data.ResolvedURL;
import crawler.data.URLString;
import crawler.util.ByteConverter;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TestUrlGenerator {
	
	
	/**
	 * Gives the same seed that TestRunMain.createSeeds builds, in a list.
	 */
	public LinkedList<ResolvedURL> generateSeed() throws MalformedURLException {
		LinkedList<ResolvedURL> ret = new LinkedList<ResolvedURL>();
		ret.add(
				new ResolvedURL(
						new URLString("http://www.google.co.jp"),
						ByteConverter.getByteArrayOfInt(10000),
						2));
		return ret;
	}
	
	public boolean hasRobots(ResolvedURL checkedUrl) {
		return false;
	}
	
	public List<ResolvedURL> generateNewUrls(ResolvedURL downloadedUrl) throws MalformedURLException {
		ArrayList<ResolvedURL> ret = new ArrayList<ResolvedURL>();
		for(int i = 0; i < 10; i++) {
			ResolvedURL newUrl = new  ResolvedURL(
					new URLString("http://url.is.not.the.matter"),
					ByteConverter.getByteArrayOfInt((int)(Math.random() * 100)),
					2);
			ret.add(newUrl);
		}
		
		return ret;
		
	}
}
