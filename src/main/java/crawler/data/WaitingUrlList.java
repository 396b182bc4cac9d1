package crawler.data;

import java.util.ArrayList;

/** A batch of URLs that the Scheduler hands out: at most one URL per IP address. */
public class WaitingUrlList extends ArrayList<ResolvedURL> implements CrawlingData {

	private static final long serialVersionUID = 3327904416066478315L;
}
