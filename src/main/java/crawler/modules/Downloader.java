/*
 * Fetches content over HTTP or HTTPS for each ResolvedURL and wraps the outcome in a
 * DownloadedData. When a URL's robots flag is 2, the host's robots.txt is fetched instead of the
 * page and the record is typed ROBOTS; other flags fetch the page itself as ACTUAL. Failures
 * inside the try blocks are reported to the service and turned into an ERROR record that carries
 * the exception. Each download builds its own client and connection manager over the shared scheme
 * registry and parameters, and shuts the manager down afterwards.
 */
package crawler.modules;

import crawler.data.DownloadedData;
import crawler.data.ResolvedURL;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import jp.queuelinker.client.LogicalVertexProperty;
import jp.queuelinker.client.LogicalVertexProperty.VertexPropertyBuilder;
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

public class Downloader extends PushModule<ResolvedURL, DownloadedData> {

	/**
	 * The largest number of body bytes accepted per download; download fails once more than this
	 * has been read.
	 */
	private final long lengthLimit;
	private final SchemeRegistry registry = new SchemeRegistry();
	private final HttpParams params = new BasicHttpParams();
	private int counter;

	public Downloader(ConstructorArguments arguments) {
		super(arguments);
		lengthLimit = (long) arguments.getArgument("lengthLimit");

		// Only these two schemes are registered, each mapped to its default port.
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		registry.register(new Scheme("https", 443, SSLSocketFactory.getSocketFactory()));

		HttpProtocolParams.setUserAgent(params, (String) arguments.getArgument("USER_AGENT"));
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setUseExpectContinue(params, true);

		// Both timeouts are in milliseconds, the unit HttpClient 4 connection parameters use.
		HttpConnectionParams.setConnectionTimeout(params, (int) arguments.getArgument("CONNECTION_TIMEOUT"));
		HttpConnectionParams.setSoTimeout(params, (int) arguments.getArgument("SOCKET_TIMEOUT"));
	}

	@Override
	public DownloadedData execute(ResolvedURL url, QueueLinkerService service) {
		LoggerService logger = service.getLogger(this);

		byte[] downloadData = null;
		// Flag 2: robots.txt of the host is not known yet
		if (url.getRobotsFlag() == 2) {
			// createRobotsUrl runs outside the try, so anything it throws leaves execute instead
			// of becoming an ERROR record.
			URL targetURL = url.createRobotsUrl();
			URL actualURL = url.createRobotsUrl();
			try {
				if (logger.isLogging()) {
					logger.info(String.format("Downloading robots.txt: %s %s, IP Address: %s",
							actualURL.toExternalForm(), targetURL.toExternalForm(), url.getIPAddressString()));
				}
				downloadData = download(targetURL);
				if (logger.isLogging()) {
					logger.info(String.format("Downloaded robots.txt: %s %s Size: %d", actualURL.toExternalForm(),
							url.getIPAddressString(), downloadData.length));
				}
				// System.nanoTime has an arbitrary origin, so this timestamp can only be compared
				// with others from the same JVM and is not a wall-clock time.
				return new DownloadedData(url, downloadData, System.nanoTime(), null, DownloadedData.DownloadType.ROBOTS);
			} catch (Exception e) {
				service.notifyException(e);
				logger.error(String.format("Exception robots.txt: %s, IP Address: %s", actualURL.toExternalForm(),
						url.getIPAddressString()));
				// downloadData is still null here whenever download itself threw.
				return new DownloadedData(url, downloadData, System.nanoTime(), e, DownloadedData.DownloadType.ERROR);
			}
		} else {
			try {
				// In this branch URL creation is inside the try, so a malformed URL yields an
				// ERROR record.
				URL targetURL = url.createURL();
				URL actualURL = url.createURL();
				if (logger.isLogging()) {
					logger.info(String.format("Downloading: %s %s, IP Address: %s", actualURL.toExternalForm(),
							targetURL.toExternalForm(), url.getIPAddressString()));
				}
				downloadData = download(targetURL);
				if (logger.isLogging()) {
					logger.info(String.format("Downloaded: %s %s Size: %d", actualURL.toExternalForm(),
							url.getIPAddressString(), downloadData.length));
				}
				return new DownloadedData(url, downloadData, System.nanoTime(), null, DownloadedData.DownloadType.ACTUAL);
			} catch (Exception e) {
				service.notifyException(e);
				logger.error(String.format("Exception: %s", url.getURL()));
				return new DownloadedData(url, downloadData, System.nanoTime(), e, DownloadedData.DownloadType.ERROR);
			}
		}
	}

	private byte[] download(URL url) throws Exception {
		BasicClientConnectionManager ccm = new BasicClientConnectionManager(registry);
		HttpClient client = new DefaultHttpClient(ccm, params);
		HttpGet httpget = new HttpGet(url.toString());
		// The status code is not inspected, so the body of any response that has an entity is
		// returned as downloaded data.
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
					// The running total is checked before the chunk is written. For example, with
					// lengthLimit 10000 and full 4096-byte reads, the total goes 4096, 8192,
					// 12288, and the third read fails with none of its bytes kept.
					total += size;
					if (total > lengthLimit) {
						// download size exceeds the limit
						throw new IOException("the download exceeds the length limit of " + lengthLimit + " bytes");
					}
					out.write(buffer, 0, size);
				}
			} catch (IOException ex) {
				// An IOException, including the length-limit case, is rethrown unchanged; only a
				// RuntimeException aborts the request first.
				throw ex;
			} catch (RuntimeException ex) {
				httpget.abort();
				throw ex;
			} finally {
				// This runs on every exit from the read loop, so the stream is closed and this
				// call's connection manager is shut down whether reading succeeded or failed.
				in.close();
				client.getConnectionManager().shutdown();
			}
			// Reached only when the loop ends normally, after the finally block has released the
			// connection.
			return out.toByteArray();
		}
		// A response without an entity still shuts its connection manager down before failing.
		client.getConnectionManager().shutdown();
		throw new IOException("the response has no entity");
	}

	public static ConstructorArguments createConstructorArguments(long lengthLimit, String userAgent,
			int connectionTimeout, int socketTimeout) {
		ConstructorArguments ret = new ConstructorArguments();
		ret.addArgument("lengthLimit", lengthLimit);
		ret.addArgument("USER_AGENT", userAgent);
		ret.addArgument("CONNECTION_TIMEOUT", connectionTimeout);
		ret.addArgument("SOCKET_TIMEOUT", socketTimeout);
		return ret;
	}

	public static LogicalVertexProperty getProperty() {
		VertexPropertyBuilder builder = new VertexPropertyBuilder();
		builder.distributingMode(VertexDistributingMode.FULL);
		builder.numThreadPerNode(500);
		return builder.build();
	}
}
