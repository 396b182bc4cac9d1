/* Stand-in for QueueLinker (not served by any registry): written from the crawler's callers. */
package jp.queuelinker.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.queuelinker.module.base.ModuleBase;
import jp.queuelinker.module.base.SnapShottable;
import jp.queuelinker.system.exception.RestoreException;

/**
 * Runs jobs in this JVM. When a job stops (it ran out of work, or the process is stopped with Ctrl-C), the job,
 * its SnapShottable modules and the items left in its queues are written to the folder named by the setting
 * queuelinker.snapshot.dir, if it is set.
 */
final class LocalClient implements Client {
	static final String SNAPSHOT_DIR = "queuelinker.snapshot.dir";

	private final Map<String, RunningJob> jobs = new ConcurrentHashMap<String, RunningJob>();

	LocalClient() {
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			for (RunningJob job : jobs.values()) {
				job.stop();
			}
		}));
	}

	@Override
	public JobHandle startJob(QueueLinkerJob job) throws ClientException {
		return start(job, new HashMap<Integer, ModuleBase>(), new ArrayList<RunningJob.Task>());
	}

	private JobHandle start(QueueLinkerJob job, Map<Integer, ModuleBase> restored, List<RunningJob.Task> tasks)
			throws ClientException {
		RunningJob running = new RunningJob(job, restored);
		JobHandle handle = new JobHandle(System.currentTimeMillis() + "-" + jobs.size());
		running.onStop = () -> writeSnapShot(handle, running);
		jobs.put(handle.id, running);
		running.start(tasks);
		return handle;
	}

	@Override
	public void joinJob(JobHandle handle) throws ClientException {
		try {
			jobs.get(handle.id).join();
		} catch (InterruptedException e) {
			throw new ClientException("interrupted", e);
		}
	}

	@Override
	public JobStatistics getJobStatistics(JobHandle handle) {
		RunningJob job = jobs.get(handle.id);
		return job == null || job.hasEnded() ? null : job.statistics();
	}

	@Override
	public List<SnapShotHandle> getAllSnapShots() {
		List<SnapShotHandle> ret = new ArrayList<SnapShotHandle>();
		String dir = System.getProperty(SNAPSHOT_DIR);
		File[] files = dir == null ? null : new File(dir).listFiles((d, name) -> name.startsWith("snapshot-"));
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				ret.add(new SnapShotHandle(f));
			}
		}
		return ret;
	}

	/** Starts the job of the snapshot again with its SnapShottable modules as they were and its waiting items. */
	@Override
	@SuppressWarnings("unchecked")
	public void restore(SnapShotHandle snapshot) throws ClientException, RestoreException {
		QueueLinkerJob job;
		Map<Integer, ModuleBase> modules;
		List<RunningJob.Task> tasks;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(snapshot.file))) {
			job = (QueueLinkerJob) in.readObject();
			modules = (Map<Integer, ModuleBase>) in.readObject();
			tasks = (List<RunningJob.Task>) in.readObject();
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			throw new RestoreException("cannot read the snapshot " + snapshot.file, e);
		}
		snapshot.file.delete();
		start(job, modules, tasks);
	}

	private void writeSnapShot(JobHandle handle, RunningJob running) {
		String dir = System.getProperty(SNAPSHOT_DIR);
		if (dir == null) {
			return;
		}
		HashMap<Integer, ModuleBase> modules = new HashMap<Integer, ModuleBase>();
		List<Vertex> vertices = running.job.getVertexGraph().vertices;
		for (Map.Entry<Vertex, RunningJob.Runtime> e : running.runtimes()) {
			if (e.getValue().module instanceof SnapShottable) {
				modules.put(vertices.indexOf(e.getKey()), e.getValue().module);
			}
		}
		new File(dir).mkdirs();
		File file = new File(dir, "snapshot-" + handle.id);
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(running.job);
			out.writeObject(modules);
			out.writeObject(running.waitingTasks());
		} catch (IOException e) {
			System.err.println("cannot write the snapshot " + file + ": " + e);
		}
	}
}
