package crawler.modules;

import crawler.data.ResolvedURL;
import crawler.data.WaitingUrlList;

import jp.queuelinker.client.LogicalVertexProperty;
import jp.queuelinker.client.LogicalVertexProperty.VertexPropertyBuilder;
import jp.queuelinker.client.VertexDistributingMode;
import jp.queuelinker.module.QueueLinkerService;
import jp.queuelinker.module.base.ConstructorArguments;
import jp.queuelinker.module.base.MultipleOutputPushModule;

/**
 * Sends on the URLs of each list a whole interval ("interval", nanoseconds) after the list came in. The URLs of
 * the last list were fetched before this one came, so no host is fetched twice within the interval.
 */
public class SchedulerTimer extends MultipleOutputPushModule<WaitingUrlList, ResolvedURL> {

	private static final long serialVersionUID = 4066322733592316358L;

	private final long interval;

	public SchedulerTimer(ConstructorArguments arguments) {
		super(arguments);
		interval = (Long) arguments.getArgument("interval");
	}

	@Override
	public ResolvedURL[] execute(WaitingUrlList list, QueueLinkerService service) {
		long until = System.nanoTime() + interval;
		for (long left = interval; left > 0; left = until - System.nanoTime()) {
			try {
				Thread.sleep(left / 1000000, (int) (left % 1000000));
			} catch (InterruptedException e) {
				// the job stops: the URLs go on into the queues that a snapshot keeps
				break;
			}
		}
		return list.toArray(new ResolvedURL[list.size()]);
	}

	public static ConstructorArguments createConstructorArgument(long intervalMillis) {
		ConstructorArguments ret = new ConstructorArguments();
		ret.addArgument("interval", intervalMillis * 1000000L);
		return ret;
	}

	public static LogicalVertexProperty getProperty() {
		VertexPropertyBuilder builder = new VertexPropertyBuilder();
		builder.distributingMode(VertexDistributingMode.SINGLE);
		builder.numThreadPerNode(1);
		return builder.build();
	}
}
