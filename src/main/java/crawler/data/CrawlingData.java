package crawler.data;

import java.io.Serializable;

/** The common type of the items that flow through the crawl's modules. */
public interface CrawlingData extends Serializable {
}
