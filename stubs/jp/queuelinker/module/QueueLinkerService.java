/* Stand-in for QueueLinker (not served by any registry): written from the crawler's callers. */
package jp.queuelinker.module;

import java.util.concurrent.atomic.AtomicBoolean;

import jp.queuelinker.log.LoggerService;

/** What a running module may ask of the engine. */
public class QueueLinkerService {
	private final LoggerService logger;
	private final AtomicBoolean stopped;

	public QueueLinkerService(String name, AtomicBoolean stopped) {
		this.logger = new LoggerService(name);
		this.stopped = stopped;
	}

	public LoggerService getLogger() {
		return logger;
	}

	public LoggerService getLogger(Object module) {
		return logger;
	}

	public boolean stopRequested() {
		return stopped.get();
	}

	/** Reports the exception; the job goes on. */
	public void notifyException(Exception e) {
		logger.error("exception: " + e);
	}
}
