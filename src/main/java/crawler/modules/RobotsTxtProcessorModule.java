/*
 * Keeps robots.txt rules in the shared RobotsTxt instance and applies them, fed by two input
 * queues. Queue 0 brings resolved URLs whose downloadable flag is set from the stored rules. Queue
 * 1 brings downloaded robots.txt bodies whose lines become the rules for their host. Each input is
 * returned with its flags updated. initialize must run before execute, since it is where the
 * RobotsTxt instance is fetched.
 */
package crawler.modules;

import crawler.data.CrawlingData;
import crawler.data.DownloadedData;
import crawler.data.ResolvedURL;
import crawler.robotstxt.RobotsTxt;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import jp.queuelinker.client.LogicalVertexProperty;
import jp.queuelinker.client.VertexDistributingMode;
import jp.queuelinker.log.LoggerService;
import jp.queuelinker.module.QueueLinkerService;
import jp.queuelinker.module.base.MultipleInputQueuesPushModule;
import jp.queuelinker.module.base.SnapShottable;

public class RobotsTxtProcessorModule extends MultipleInputQueuesPushModule<CrawlingData, CrawlingData> implements SnapShottable {

    private static final long serialVersionUID = -8375203223885196223L;
    private RobotsTxt robotstxt;

    public void initialize() {
        robotstxt = RobotsTxt.getInstance();
    }

	@Override
    public CrawlingData execute(final CrawlingData element, final int queueId, final QueueLinkerService service) {
        final LoggerService logger = service.getLogger(this);
        // The casts assume queue 0 carries ResolvedURL and queue 1 DownloadedData; any other queue
        // id throws.
        if (queueId == 0)
            return defaultProc((ResolvedURL)element, logger);
        else if (queueId == 1)
            return newRobotsTxt((DownloadedData)element, logger);
        else
            throw new RuntimeException("BUG: Illegal Queue Id.");
    }

    /**
     * Downloadable only when the stored rules allow the URL; a URL string that fails to parse
     * falls through and is marked not downloadable.
     */
    private CrawlingData defaultProc(final ResolvedURL url, final LoggerService logger) {
        try {
            if (robotstxt.isAllowCrawl(new URL(url.getURL()))) {
                url.setDownloadableFlag(true);
                return url;
            }
        }
        catch (final MalformedURLException e) {
            // まあいっか(;´∀｀)
        }
        url.setDownloadableFlag(false);
        return url;
    }

    private CrawlingData newRobotsTxt(final DownloadedData data, final LoggerService logger) {
        final ByteArrayInputStream input = new ByteArrayInputStream(data.getData());
        // Lines are read in the platform default charset; the loop ends once only whitespace
        // remains, so trailing blank lines are not kept.
        final Scanner scanner = new Scanner(input);
        final List<String> robotsTxt = new ArrayList<String>();
        while (scanner.hasNext()) {
            robotsTxt.add(scanner.nextLine());
        }
        // Sets the robots flag to 0, then replaces the host's rules with these lines.
        data.setRobotsFlag(0);
        robotstxt.setPattern(data.getHost(), robotsTxt);
        return data;
    }

    /**
     * HASH distribution with 30 threads per node.
     */
    public static LogicalVertexProperty getProperty() {
        final LogicalVertexProperty.VertexPropertyBuilder builder = new LogicalVertexProperty.VertexPropertyBuilder();
        builder.distributingMode(VertexDistributingMode.HASH);
        builder.numThreadPerNode(30);
        return builder.build();
    }
}
