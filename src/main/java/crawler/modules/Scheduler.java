package crawler.modules;

import crawler.data.ResolvedURL;
import crawler.data.WaitingUrlList;
import crawler.util.ByteConverter;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.queuelinker.client.LogicalVertexProperty;
import jp.queuelinker.client.LogicalVertexProperty.VertexPropertyBuilder;
import jp.queuelinker.client.VertexDistributingMode;
import jp.queuelinker.module.QueueLinkerService;
import jp.queuelinker.module.base.ConstructorArguments;
import jp.queuelinker.module.base.MultipleInputQueuesPushModule;
import jp.queuelinker.module.base.SnapShottable;

/**
 * Keeps the waiting URLs in one box per IP address and hands out lists of at most one URL per IP.
 *
 * Input queues:
 * 0. URLs to crawl
 * 1. Finished URLs: one item back for every URL handed out
 *
 * The next list goes out when every URL of the last one has come back, or at once when a URL arrives and
 * nothing is out.
 */
public class Scheduler extends MultipleInputQueuesPushModule<ResolvedURL, WaitingUrlList> implements SnapShottable {

	private static final long serialVersionUID = 2917409962453113870L;

	private static final int NEW_URL_QUEUE = 0;
	private static final int FINISHED_URL_QUEUE = 1;

	/** The most IP boxes kept. */
	private final int boxCount;
	/** The most URLs in one list. */
	private final int queueCount;
	/** The most URLs waiting in one box. */
	private final int urlLimitPerQueue;

	private final LinkedHashMap<Integer, ArrayDeque<ResolvedURL>> boxes = new LinkedHashMap<Integer, ArrayDeque<ResolvedURL>>();

	/** URLs of the last list not back yet; a restored scheduler forgets the list it had out. */
	private transient int outstanding;

	public Scheduler(ConstructorArguments arguments) {
		super(arguments);
		boxCount = (Integer) arguments.getArgument("boxCount");
		queueCount = (Integer) arguments.getArgument("queueCount");
		urlLimitPerQueue = (Integer) arguments.getArgument("urlLimitPerQueue");
	}

	@Override
	public WaitingUrlList execute(ResolvedURL url, int queueId, QueueLinkerService service) {
		if (queueId == NEW_URL_QUEUE) {
			Integer ip = ByteConverter.getIntValue(url.getIPAddress());
			ArrayDeque<ResolvedURL> box = boxes.get(ip);
			if (box == null) {
				if (boxes.size() >= boxCount) {
					service.getLogger(this).error("No box left, dropped: " + url);
					return null;
				}
				box = new ArrayDeque<ResolvedURL>();
				boxes.put(ip, box);
			}
			if (box.size() >= urlLimitPerQueue) {
				service.getLogger(this).error("Box of " + url.getIPAddressString() + " is full, dropped: " + url);
				return null;
			}
			box.add(url);
		} else if (queueId == FINISHED_URL_QUEUE) {
			if (outstanding > 0) {
				outstanding--;
			}
		} else {
			throw new RuntimeException("BUG: Illegal queue ID");
		}
		return outstanding == 0 ? nextList() : null;
	}

	/** Takes the head of each box, oldest boxes first; a box still holding URLs goes to the end. */
	private WaitingUrlList nextList() {
		WaitingUrlList list = new WaitingUrlList();
		Iterator<Map.Entry<Integer, ArrayDeque<ResolvedURL>>> iter = boxes.entrySet().iterator();
		LinkedHashMap<Integer, ArrayDeque<ResolvedURL>> again = new LinkedHashMap<Integer, ArrayDeque<ResolvedURL>>();
		while (iter.hasNext() && list.size() < queueCount) {
			Map.Entry<Integer, ArrayDeque<ResolvedURL>> box = iter.next();
			list.add(box.getValue().poll());
			iter.remove();
			if (!box.getValue().isEmpty()) {
				again.put(box.getKey(), box.getValue());
			}
		}
		boxes.putAll(again);
		outstanding = list.size();
		return list.isEmpty() ? null : list;
	}

	public static ConstructorArguments createConstractorArguments(int boxCount, int queueCount, int urlLimitPerQueue) {
		ConstructorArguments ret = new ConstructorArguments();
		ret.addArgument("boxCount", boxCount);
		ret.addArgument("queueCount", queueCount);
		ret.addArgument("urlLimitPerQueue", urlLimitPerQueue);
		return ret;
	}

	public static LogicalVertexProperty getProperty() {
		VertexPropertyBuilder builder = new VertexPropertyBuilder();
		builder.distributingMode(VertexDistributingMode.HASH);
		builder.numThreadPerNode(1);
		return builder.build();
	}
}
