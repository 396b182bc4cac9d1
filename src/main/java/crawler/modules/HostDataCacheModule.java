/*
 * Keeps one 5-byte record per host in a HAT-trie: byte 0 holds the robots flag and bytes 1 to 4
 * hold the IPv4 address, keyed by the lowercased host in US-ASCII. Lookups on queues 0 and 2 read
 * records, and a missing host means robots flag 2. Writes on queues 1 and 3 replace the whole
 * record using the incoming object's current flag and address. The trie is created in initialize,
 * which must run before execute, and every path returns a ResolvedURL, so all four queues produce
 * output.
 */
package crawler.modules;

import crawler.cache.hattrie.HatTrieArrayMap;
import crawler.data.CrawlingData;
import crawler.data.DownloadedData;
import crawler.data.ResolvedURL;
import crawler.data.URLString;
import crawler.util.ByteConverter;

import java.nio.charset.Charset;
import java.util.Arrays;

import jp.queuelinker.client.LogicalVertexProperty;
import jp.queuelinker.client.LogicalVertexProperty.VertexPropertyBuilder;
import jp.queuelinker.client.VertexDistributingMode;
import jp.queuelinker.log.LoggerService;
import jp.queuelinker.module.QueueLinkerService;
import jp.queuelinker.module.base.MultipleInputQueuesPushModule;
import jp.queuelinker.module.base.SnapShottable;

/**
 * Caches per-host data (robots flag and IPv4 address) in a HAT-trie.
 *
 * Input queues:
 * 0. URL lookup
 * 1. Resolved IP address registration
 * 2. Robots state check
 * 3. Robots.txt download result registration
 */
public class HostDataCacheModule extends MultipleInputQueuesPushModule<CrawlingData, ResolvedURL> implements SnapShottable {

	private static final long serialVersionUID = -2878280442288429377L;

	/**
	 * Not final because it is built in initialize, not in the constructor; each stored value is
	 * TOTAL_LENGTH bytes long.
	 */
	private HatTrieArrayMap hatTrie;

	private static final int HEADER_OFFSET = 0;
	private static final int HEADER_LEN = 1;
	private static final int IP_OFFSET = 1;
	private static final int IP_LENGTH = 4;
	private static final int TOTAL_LENGTH = HEADER_LEN + IP_LENGTH;

	public void initialize() {
		hatTrie = new HatTrieArrayMap(TOTAL_LENGTH);
	}

	@Override
	public ResolvedURL execute(CrawlingData element, int queueId, QueueLinkerService service) {
		LoggerService logger = service.getLogger(this);
		if (queueId == 0) {
			return getResolvedURL((URLString) element, logger);
		} else if (queueId == 1) {
			return ipPutThread((ResolvedURL) element, logger);
		} else if (queueId == 2) {
			return robotsCheckThread((ResolvedURL) element, logger);
		} else if (queueId == 3) {
			return robotsCheckResultPut((DownloadedData) element, logger);
		} else {
			throw new RuntimeException("BUG: Illegal queue ID");
		}
	}

	private ResolvedURL getResolvedURL(URLString url, LoggerService logger) {
		Charset charSet = Charset.forName("US-ASCII");
		// getBytes with US-ASCII replaces non-ASCII characters with '?', so hosts that differ only
		// in those characters share one key.
		byte[] urlData = url.getHost().toLowerCase().getBytes(charSet);
		byte[] value = hatTrie.get(urlData);

		if (value == null) {
			// A miss yields robots flag 2 and an address built from int 0.
			return new ResolvedURL(url, ByteConverter.getByteArrayOfInt(0), 2);
		} else {
			int robotFlag = extractRobotFlag(value);
			// Copies from byte 1 to the end. For example, the record {1, 10, 0, 0, 5} gives flag 1
			// and address 10.0.0.5.
			byte[] ipAddress = getAddress(value);
			return new ResolvedURL(url, ipAddress, robotFlag);
		}
	}

	/* Register the host IP address together with the URL's current robots flag. */
	private ResolvedURL ipPutThread(ResolvedURL url, LoggerService logger) {
		Charset usAsciiCharset = Charset.forName("US-ASCII");
		hatTrie.put(url.getHost().toLowerCase().getBytes(usAsciiCharset), createData(url));
		return url;
	}

	private ResolvedURL robotsCheckResultPut(DownloadedData url, LoggerService logger) {
		Charset usAsciiCharset = Charset.forName("US-ASCII");
		// The DownloadedData passes through createData as a ResolvedURL, so its own flag and
		// address overwrite the host's record.
		hatTrie.put(url.getHost().toLowerCase().getBytes(usAsciiCharset), createData(url));
		return url;
	}

	private ResolvedURL robotsCheckThread(ResolvedURL url, LoggerService logger) {

		Charset usAsciiCharset = Charset.forName("US-ASCII");
		byte[] urlData = url.getHost().toLowerCase().getBytes(usAsciiCharset);
		byte[] value = hatTrie.get(urlData);

		if (value == null) {
			// An unknown host is marked 2 rather than keeping its incoming flag.
			url.setRobotsFlag(2);
		} else {
			int flag = extractRobotFlag(value);
			url.setRobotsFlag(flag);
		}
		return url;
	}

	private int extractRobotFlag(byte[] data) {
		// Masking with 0xFF reads the byte as a value from 0 to 255 instead of a signed value.
		return data[HEADER_OFFSET] & 0xFF;
	}

	private byte[] getAddress(byte[] data) {
		return Arrays.copyOfRange(data, IP_OFFSET, data.length);
	}

	private byte[] createData(ResolvedURL url) {
		byte[] ret = new byte[HEADER_LEN + IP_LENGTH];
		byte[] ipAddress = url.getIPAddress();
		// The cast keeps only the low 8 bits of the flag; flags 0, 1 and 2 fit unchanged.
		ret[HEADER_OFFSET] = (byte) url.getRobotsFlag();
		for (int i = 0; i < IP_LENGTH; i++) {
			// The address must have at least IP_LENGTH bytes or this throws
			// ArrayIndexOutOfBoundsException; only the first four bytes are stored.
			ret[IP_OFFSET + i] = ipAddress[i];
		}
		return ret;
	}

	public static LogicalVertexProperty getProperty() {
		VertexPropertyBuilder builder = new VertexPropertyBuilder();
		builder.distributingMode(VertexDistributingMode.HASH);
		builder.numThreadPerNode(1);
		return builder.build();
	}

}
