/* Stand-in for QueueLinker (not served by any registry): written from the crawler's callers. */
package jp.queuelinker.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import jp.queuelinker.module.InputQueue;
import jp.queuelinker.module.InputStaff;
import jp.queuelinker.module.OutputQueue;
import jp.queuelinker.module.OutputStaff;
import jp.queuelinker.module.QueueLinkerService;
import jp.queuelinker.module.base.ConstructorArguments;
import jp.queuelinker.module.base.FlowSwitcherModule;
import jp.queuelinker.module.base.HashCoder;
import jp.queuelinker.module.base.ModuleBase;
import jp.queuelinker.module.base.MultipleInputQueuesPushModule;
import jp.queuelinker.module.base.MultipleOutputPushModule;
import jp.queuelinker.module.base.PullModule;
import jp.queuelinker.module.base.PushModule;
import jp.queuelinker.module.base.SinkModule;
import jp.queuelinker.module.base.SourceModule;

/**
 * The local engine: runs the modules of one job on threads of this JVM. The job ends when no item is
 * waiting or being worked on and every source and pull module has returned or waits for input.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
final class RunningJob {
	final QueueLinkerJob job;
	final AtomicBoolean stopped = new AtomicBoolean();
	private final AtomicLong pending = new AtomicLong();
	private final Map<Vertex, Runtime> runtimes = new IdentityHashMap<Vertex, Runtime>();
	private final Map<Vertex, FlowSwitcherModule> switchers = new IdentityHashMap<Vertex, FlowSwitcherModule>();
	private final Map<Vertex, List<InputQueueHandle>[]> edges = new IdentityHashMap<Vertex, List<InputQueueHandle>[]>();
	private final List<Thread> threads = new CopyOnWriteArrayList<Thread>();
	private final CountDownLatch ended = new CountDownLatch(1);
	private final AtomicBoolean ending = new AtomicBoolean();
	Runnable onStop = () -> { };

	/** Builds every module; the ones in restored (by vertex number) are taken as they are, not initialized. */
	RunningJob(QueueLinkerJob job, Map<Integer, ModuleBase> restored) throws ClientException {
		this.job = job;
		LogicalGraph graph = job.getVertexGraph();
		try {
			for (int i = 0; i < graph.vertices.size(); i++) {
				Vertex v = graph.vertices.get(i);
				edges.put(v, new List[v.outputNames.size()]);
				if (v instanceof LogicalVertex) {
					LogicalVertex lv = (LogicalVertex) v;
					ModuleBase module = restored.get(i);
					if (module == null) {
						module = create(lv.moduleClass, lv.arguments);
						module.initialize();
					}
					runtimes.put(v, new Runtime(lv, module));
				} else if (v instanceof SwitcherVertex) {
					switchers.put(v, (FlowSwitcherModule) create(((SwitcherVertex) v).switcherClass, null));
				}
			}
		} catch (Exception e) {
			throw new ClientException("cannot build the job's modules", e);
		}
		for (int i = 0; i < graph.edgeFrom.size(); i++) {
			OutputQueueHandle from = graph.edgeFrom.get(i);
			List<InputQueueHandle>[] out = edges.get(from.vertex);
			if (out[from.index] == null) {
				out[from.index] = new ArrayList<InputQueueHandle>();
			}
			out[from.index].add(graph.edgeTo.get(i));
		}
	}

	private static ModuleBase create(Class<?> c, ConstructorArguments arguments) throws Exception {
		try {
			return (ModuleBase) c.getConstructor(ConstructorArguments.class)
					.newInstance(arguments != null ? arguments : new ConstructorArguments());
		} catch (NoSuchMethodException e) {
			return (ModuleBase) c.getConstructor().newInstance();
		}
	}

	/** The starting itself counts as work, so that the job cannot end before every module has started. */
	void start(List<Task> restoredTasks) {
		pending.incrementAndGet();
		for (Runtime rt : runtimes.values()) {
			rt.start();
		}
		for (Task task : restoredTasks) {
			deliver(task.vertex, task.queue, task.item);
		}
		done();
	}

	/** The items left waiting in the queues of a stopped job. */
	List<Task> waitingTasks() {
		List<Task> ret = new ArrayList<Task>();
		for (Runtime rt : runtimes.values()) {
			for (BlockingQueue<Task> q : rt.queues) {
				ret.addAll(q);
			}
		}
		return ret;
	}

	void join() throws InterruptedException {
		ended.await();
	}

	boolean hasEnded() {
		return ended.getCount() == 0;
	}

	Iterable<Map.Entry<Vertex, Runtime>> runtimes() {
		return runtimes.entrySet();
	}

	JobStatistics statistics() {
		JobStatistics stats = new JobStatistics();
		for (Vertex v : job.getVertexGraph().vertices) {
			Runtime rt = runtimes.get(v instanceof VirtualVertex ? ((VirtualVertex) v).base : v);
			if (rt != null) {
				long waiting = 0;
				for (BlockingQueue<Task> q : rt.queues) {
					waiting += q.size();
				}
				stats.put(v, new JobStatistics.JobStat(waiting, rt.waitingThreads.get()));
			}
		}
		return stats;
	}

	/** Stops the threads, waits a little for them and calls terminate() on every module; runs once. */
	void stop() {
		if (!ending.compareAndSet(false, true)) {
			return;
		}
		stopped.set(true);
		for (Thread t : threads) {
			t.interrupt();
		}
		for (Thread t : threads) {
			try {
				if (t != Thread.currentThread()) {
					t.join(2000);
				}
			} catch (InterruptedException e) {
				break;
			}
		}
		for (Runtime rt : runtimes.values()) {
			rt.module.terminate();
		}
		onStop.run();
		ended.countDown();
	}

	private void end() {
		Thread t = new Thread(this::stop, "job-end");
		t.start();
	}

	private void done() {
		if (pending.decrementAndGet() == 0) {
			end();
		}
	}

	private void deliver(Vertex v, int queue, Object item) {
		if (v instanceof SwitcherVertex) {
			emit(v, switchers.get(v).execute(item), item);
			return;
		}
		Runtime rt = runtimes.get(v instanceof VirtualVertex ? ((VirtualVertex) v).base : v);
		pending.incrementAndGet();
		rt.queueFor(queue, item).add(new Task(v, queue, item));
	}

	private void emit(Vertex v, int output, Object item) {
		List<InputQueueHandle> targets = edges.get(v)[output];
		if (targets != null) {
			for (InputQueueHandle h : targets) {
				deliver(h.vertex, h.index, item);
			}
		}
	}

	/** A push result leaves through every output queue of the vertex that took the item. */
	private void emitAll(Vertex v, Object item) {
		if (item != null) {
			for (int i = 0; i < v.outputNames.size(); i++) {
				emit(v, i, item);
			}
		}
	}

	static final class Task implements Serializable {
		private static final long serialVersionUID = 1L;

		final Vertex vertex;
		final int queue;
		final Object item;

		Task(Vertex vertex, int queue, Object item) {
			this.vertex = vertex;
			this.queue = queue;
			this.item = item;
		}
	}

	final class Runtime implements InputStaff, OutputStaff {
		final LogicalVertex vertex;
		final ModuleBase module;
		final QueueLinkerService service;
		final BlockingQueue<Task>[] queues;
		final AtomicInteger waitingThreads = new AtomicInteger();
		private final boolean hashed;
		private boolean busy;

		Runtime(LogicalVertex vertex, ModuleBase module) {
			this.vertex = vertex;
			this.module = module;
			this.service = new QueueLinkerService(vertex.getName(), stopped);
			boolean pull = module instanceof PullModule;
			int threads = Math.max(1, vertex.property.threads);
			hashed = !pull && vertex.property.mode == VertexDistributingMode.HASH && threads > 1;
			queues = new BlockingQueue[pull ? vertex.inputNames.size() : hashed ? threads : 1];
			for (int i = 0; i < queues.length; i++) {
				queues[i] = new LinkedBlockingQueue<Task>();
			}
		}

		BlockingQueue<Task> queueFor(int queue, Object item) {
			if (module instanceof PullModule) {
				return queues[queue];
			}
			if (!hashed) {
				return queues[0];
			}
			HashCoder coder = vertex.hashCoders.get(queue);
			int hash = coder != null ? coder.hash(item) : item.hashCode();
			return queues[(hash & Integer.MAX_VALUE) % queues.length];
		}

		void start() {
			if (module instanceof SourceModule || module instanceof PullModule) {
				pending.incrementAndGet();
				busy = true;
				spawn(() -> {
					try {
						if (module instanceof SourceModule) {
							((SourceModule) module).execute(this, service);
						} else {
							((PullModule) module).execute(this, this, service);
						}
					} catch (RuntimeException e) {
						service.notifyException(e);
					} finally {
						if (busy) {
							busy = false;
							done();
						}
					}
				});
				return;
			}
			for (int i = 0; i < Math.max(1, vertex.property.threads); i++) {
				BlockingQueue<Task> queue = queues[hashed ? i : 0];
				spawn(() -> work(queue));
			}
		}

		private void spawn(Runnable body) {
			Thread t = new Thread(body, vertex.getName());
			threads.add(t);
			t.start();
		}

		private void work(BlockingQueue<Task> queue) {
			while (!stopped.get()) {
				Task task;
				waitingThreads.incrementAndGet();
				try {
					task = queue.take();
				} catch (InterruptedException e) {
					return;
				} finally {
					waitingThreads.decrementAndGet();
				}
				try {
					execute(task);
				} catch (RuntimeException e) {
					service.notifyException(e);
				} finally {
					done();
				}
			}
		}

		private void execute(Task task) {
			if (module instanceof MultipleInputQueuesPushModule) {
				emitAll(task.vertex, ((MultipleInputQueuesPushModule) module).execute(task.item, task.queue, service));
			} else if (module instanceof PushModule) {
				emitAll(task.vertex, ((PushModule) module).execute(task.item, service));
			} else if (module instanceof MultipleOutputPushModule) {
				Object[] results = ((MultipleOutputPushModule) module).execute(task.item, service);
				if (results != null) {
					for (Object result : results) {
						emitAll(task.vertex, result);
					}
				}
			} else {
				((SinkModule) module).execute(task.item, service);
			}
		}

		private int index(List<String> names, String name) {
			int i = names.indexOf(name);
			if (i < 0) {
				throw new IllegalArgumentException(vertex.getName() + " has no queue " + name);
			}
			return i;
		}

		@Override
		public InputQueue getDefaultInputQueue() {
			return input(0);
		}

		@Override
		public InputQueue getInput(String name) {
			return input(index(vertex.inputNames, name));
		}

		@Override
		public OutputQueue getDefaultOutputQueue() {
			return output(0);
		}

		@Override
		public OutputQueue getOutputQueue(String name) {
			return output(index(vertex.outputNames, name));
		}

		/** Taking the next item ends the work on the last one. */
		private InputQueue input(int index) {
			return () -> {
				if (busy) {
					busy = false;
					done();
				}
				waitingThreads.incrementAndGet();
				try {
					Object item = queues[index].take().item;
					busy = true;
					return item;
				} finally {
					waitingThreads.decrementAndGet();
				}
			};
		}

		private OutputQueue output(int index) {
			return new OutputQueue() {
				@Override
				public void put(Object item) {
					emit(vertex, index, item);
				}

				@Override
				public void add(Object item) {
					emit(vertex, index, item);
				}
			};
		}
	}
}
