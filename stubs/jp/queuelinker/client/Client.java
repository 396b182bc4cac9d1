/* Stand-in for QueueLinker (not served by any registry): written from the crawler's callers. */
package jp.queuelinker.client;

import java.util.List;

import jp.queuelinker.system.exception.RestoreException;

public interface Client {
	/** Starts the job and returns at once. */
	JobHandle startJob(QueueLinkerJob job) throws ClientException;

	/** Waits until the job has ended. */
	void joinJob(JobHandle handle) throws ClientException;

	JobStatistics getJobStatistics(JobHandle handle) throws ClientException;

	List<SnapShotHandle> getAllSnapShots() throws ClientException;

	void restore(SnapShotHandle snapshot) throws ClientException, RestoreException;
}
