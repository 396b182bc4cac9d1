/*
 * Deduplicates crawled URLs with one shared Bloom filter keyed on each URL's default-charset
 * bytes. Queue 0 (PROC_QUEUE) passes a URL downstream only when the filter has not seen it, and
 * then records it. Queue 1 (PUT_QUEUE) only records a URL and emits nothing. Both paths write into
 * the single filter built in the constructor, so a URL put on queue 1 is later dropped on queue 0.
 * The filter's settings are read from ConstructorArguments under the keys that
 * createConstructorArguments writes.
 */
package crawler.modules;

import crawler.cache.bloomfilter.concurrent.ConcurrentBloomFilter;
import crawler.data.URLString;
import crawler.util.hash.HashFunctionsFactory;

import jp.queuelinker.client.LogicalVertexProperty;
import jp.queuelinker.client.LogicalVertexProperty.VertexPropertyBuilder;
import jp.queuelinker.client.VertexDistributingMode;
import jp.queuelinker.log.LoggerService;
import jp.queuelinker.module.QueueLinkerService;
import jp.queuelinker.module.base.ConstructorArguments;
import jp.queuelinker.module.base.MultipleInputQueuesPushModule;
import jp.queuelinker.module.base.SnapShottable;

public final class BloomFilterModule extends MultipleInputQueuesPushModule<URLString, URLString> implements SnapShottable {

	private static final long serialVersionUID = 4675228446207146796L;

	private final int PREDICT_DATA_SIZE;

	private final int HASH_FUNCTION_SIZE;

	private final double ALLOWED_FALSE_POSITIVE_RATE;

	private static final int PROC_QUEUE = 0;
	private static final int PUT_QUEUE = 1;

	private final ConcurrentBloomFilter filter;

	public BloomFilterModule(ConstructorArguments arguments) {
		super(arguments);
		// The casts unbox whatever createConstructorArguments stored. The keys must match, and the
		// values must be an Integer, an Integer and a Double, or a ClassCastException follows.
		PREDICT_DATA_SIZE = (int) arguments.getArgument("PREDICT_DATA_SIZE");
		HASH_FUNCTION_SIZE = (int) arguments.getArgument("HASH_FUNCTION_SIZE");
		ALLOWED_FALSE_POSITIVE_RATE = (double)arguments.getArgument("ALLOWED_FALSE_POSITIVE_RATE");
		// The rate argument is a percent and is divided by 100, so an argument of 1.0 gives the
		// filter a false-positive rate of 0.01.
		filter = new ConcurrentBloomFilter(PREDICT_DATA_SIZE,
				HashFunctionsFactory.get64bitPositiveFunctions(HASH_FUNCTION_SIZE),
				ALLOWED_FALSE_POSITIVE_RATE / 100.0);
	}

	@Override
	public URLString execute(URLString element, int queueId, QueueLinkerService service) {

		LoggerService logger = service.getLogger(this);

		// A put returns null, so queue 1 never produces output.
		if (queueId == PUT_QUEUE) {
			putThread(element, logger);
			return null;
		} else if(queueId == PROC_QUEUE){
			return procThread(element,logger);
		}else{
			// Only queue IDs 0 and 1 are handled; any other ID is rejected here.
			throw new RuntimeException("Illegal QueueId");
		}
	}

	/** Returns the URL if it has not been seen yet and marks it as seen; otherwise returns null. */
	public URLString procThread(URLString url, LoggerService logger) {
		// Put and proc both encode with getBytes() in the default charset, so the same URL string
		// maps to the same filter key on both paths.
		byte[] data = url.getURL().getBytes();
		if(! filter.exist(data)){
			filter.set(data);
			return url;
		}else{
			return null;
		}
	}

	public void putThread(URLString input, LoggerService logger) {
		filter.set(input.getURL().getBytes());
	}

	public static ConstructorArguments createConstructorArguments(int predictedDataSize, int hashFunctionSize,
			double allowedFalsePositiveRate) {
		ConstructorArguments ret = new ConstructorArguments();
		ret.addArgument("PREDICT_DATA_SIZE", predictedDataSize);
		ret.addArgument("HASH_FUNCTION_SIZE", hashFunctionSize);
		ret.addArgument("ALLOWED_FALSE_POSITIVE_RATE", allowedFalsePositiveRate);
		return ret;
	}

	public static LogicalVertexProperty getProperty() {
		VertexPropertyBuilder builder = new VertexPropertyBuilder();
		builder.distributingMode(VertexDistributingMode.HASH);
		return builder.build();
	}

}
