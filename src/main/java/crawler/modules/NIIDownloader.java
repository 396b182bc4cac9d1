/*
 * Downloads either a host's robots.txt or a page, chosen by the input's robots flag, and wraps the
 * bytes, a timestamp and any exception in a DownloadedData tagged ROBOTS, ACTUAL or ERROR. Each
 * request goes out through one of several HTTP proxy prefixes, taken in rotation. The constructor
 * builds a scheme registry and HTTP parameters from arguments that createConstructorArguments
 * stores under the same keys. download then builds a fresh client around them for every request.
 */
package crawler.modules;

import crawler.data.DownloadedData;
import crawler.data.ResolvedURL;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import jp.queuelinker.client.LogicalVertexProperty;
import jp.queuelinker.client.VertexDistributingMode;
import jp.queuelinker.log.LoggerService;
import jp.queuelinker.module.QueueLinkerService;
import jp.queuelinker.module.base.ConstructorArguments;
import jp.queuelinker.module.base.PushModule;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class NIIDownloader extends PushModule<ResolvedURL, DownloadedData> {

	private final long lengthLimit;
	private final SchemeRegistry registry = new SchemeRegistry();
	private final HttpParams params = new BasicHttpParams();

	/**
	 * Read once when the class loads, from the comma-separated system property crawler.nii.proxies
	 * or else the built-in list; each prefix needs a trailing slash because download appends host
	 * and path to it directly.
	 */
	private static final String[] prefix = System.getProperty("crawler.nii.proxies") != null ? System.getProperty("crawler.nii.proxies").split(",") : new String[] {
	    "http://203.0.113.148:18080/",
	    "http://203.0.113.149:18080/",
	    "http://203.0.113.150:18080/",
	    "http://203.0.113.152:18080/"
	};
	/**
	 * Advanced by every download on this instance so that successive requests rotate through
	 * prefix.
	 */
	private int counter;
    
    public NIIDownloader(final ConstructorArguments arguments) {
        super(arguments);

        // The casts need the types createConstructorArguments stores: a Long here, then a String
        // and two Integers; a missing numeric argument or a differently typed one throws here.
        lengthLimit = (Long)arguments.getArgument("lengthLimit");

	registry.register(
		  new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
	registry.register(
		  new Scheme("https", 443, SSLSocketFactory.getSocketFactory()));
	
	HttpProtocolParams.setUserAgent(params, (String)arguments.getArgument("USER_AGENT"));
	HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);	
	HttpProtocolParams.setUseExpectContinue(params, true);
	// Both timeouts are in milliseconds and apply to every client built in download, since they
	// all share these params.
	HttpConnectionParams.setConnectionTimeout(params, (Integer)arguments.getArgument("CONNECTION_TIMEOUT"));
	HttpConnectionParams.setSoTimeout(params, (Integer)arguments.getArgument("SOCKET_TIMEOUT"));
    }

    /**
     * Never throws: a failure is reported to the service, logged and returned as ERROR, with data
     * normally null because download either returns a whole body or throws.
     */
    @Override
    public DownloadedData execute(final ResolvedURL url, final QueueLinkerService service) {
        final LoggerService logger = service.getLogger(this);
        byte[] downloadData = null;

        // robots.txt または HTML のダウンロードを行う
        if (url.getRobotsFlag() == 2) {
            // Flag 2 selects the host's robots.txt instead of the page itself.
            final URL targetURL = url.createRobotsUrl();
            final URL actualURL = url.createRobotsUrl();
            try {
                if (logger.isLogging()) {
                    logger.info(String.format("Downloading robots.txt: %s %s, IP Address: %s",
                                              actualURL.toExternalForm(),
                                              targetURL.toExternalForm(),
                                              url.getIPAddressString()));
                }
                downloadData = download(targetURL);
                if (logger.isLogging()) {
                    logger.info(String.format("Downloaded robots.txt: %s %s Size: %d",
                                              actualURL.toExternalForm(), url.getIPAddressString(), downloadData.length));
                }
                return new DownloadedData(url, downloadData, System.nanoTime(), null, DownloadedData.DownloadType.ROBOTS);
            }
            catch (final Exception e) {
                service.notifyException(e);
                logger.error(String.format("Exception robots.txt: %s, IP Address: %s",
                                           actualURL.toExternalForm(), url.getIPAddressString()));
                return new DownloadedData(url, downloadData, System.nanoTime(), e, DownloadedData.DownloadType.ERROR);
            }
        }
        else {
            try {
                // Any other flag value fetches the page named by the URL and tags the result
                // ACTUAL.
                final URL targetURL = url.createURL();
                final URL actualURL = url.createURL();
                if (logger.isLogging()) {
                    logger.info(String.format("Downloading: %s %s, IP Address: %s",
                                              actualURL.toExternalForm(),
                                              targetURL.toExternalForm(),
                                              url.getIPAddressString()));
                }
                downloadData = download(targetURL);
                if (logger.isLogging()) {
                    logger.info(String.format("Downloaded: %s %s Size: %d",
                                              actualURL.toExternalForm(),url.getIPAddressString(), downloadData.length));
                }
                return new DownloadedData(url, downloadData, System.nanoTime(), null, DownloadedData.DownloadType.ACTUAL);
            }
            catch (final Exception e) {
                service.notifyException(e);
                logger.error(String.format("Exception: %s", url.getURL()));
                return new DownloadedData(url, downloadData, System.nanoTime(), e, DownloadedData.DownloadType.ERROR);
            }
        }
    }

    /**
     * Returns the whole response body, or throws IOException when there is no entity or the body
     * exceeds lengthLimit.
     */
    private byte[] download(URL originalUrl) throws Exception {
	String externalUrl = originalUrl.toExternalForm();
	URL url = new URL(prefix[counter++ % prefix.length] + externalUrl.substring(externalUrl.indexOf("://") + 3) + "/");

	// A new connection manager for each call, built on the shared registry, so no connection is
	// reused between downloads.
	BasicClientConnectionManager ccm = new BasicClientConnectionManager(registry);
        HttpClient client = new DefaultHttpClient(ccm, params);
        HttpGet httpget = new HttpGet(url.toString());
        HttpResponse response = client.execute(httpget);
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = entity.getContent();
            try {
            	byte[] buffer = new byte[4096];
            	int size = -1;
            	int total = 0;
                while ((size = in.read(buffer)) != -1) {
                	total += size;
                	// The total is checked before the chunk is written, so a body of exactly
                	// lengthLimit bytes passes; with limit 10 and two 6-byte reads, the second
                	// read makes 12 and throws.
                	if (total > lengthLimit) {
                		throw new IOException("the download exceeds the length limit of " + lengthLimit + " bytes");
                	}
                    out.write(buffer, 0, size);
                }
            } catch (IOException ex) {
	            throw ex;
            } catch (RuntimeException ex) {
                // Only runtime failures abort the request; an IOException, including the
                // length-limit one, is rethrown unchanged.
                httpget.abort();
                throw ex;
            } finally {
                // Closing the input stream will consume the
                // entity content so we don't need to do that.
                in.close();
                // Runs after success and failure alike, releasing this client's connections before
                // the method returns or throws.
                client.getConnectionManager().shutdown();
            }
            return out.toByteArray();
        }
        // The finally above only runs when there is an entity, so the manager is released here.
        client.getConnectionManager().shutdown();
	throw new IOException("the response has no entity");
    }

    /**
     * Autoboxing turns lengthLimit into a Long and the timeouts into Integers, matching the
     * constructor's casts.
     */
    public static ConstructorArguments createConstructorArguments(final long lengthLimit,
                                                                  final String user_agent,
                                                                  final int connection_timeout,
                                                                  final int socket_timeout) {
        final ConstructorArguments ret = new ConstructorArguments();
        ret.addArgument("lengthLimit", lengthLimit);
        ret.addArgument("USER_AGENT", user_agent);
        ret.addArgument("CONNECTION_TIMEOUT", connection_timeout);
        ret.addArgument("SOCKET_TIMEOUT", socket_timeout);
        return ret;
    }

    /**
     * FULL distribution with 200 threads per node, so many downloads can be in flight at once.
     */
    public static LogicalVertexProperty getProperty() {
        final LogicalVertexProperty.VertexPropertyBuilder builder = new LogicalVertexProperty.VertexPropertyBuilder();
        builder.distributingMode(VertexDistributingMode.FULL);
        builder.numThreadPerNode(200);
        return builder.build();
    }
}
