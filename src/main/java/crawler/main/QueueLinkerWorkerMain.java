/*
 * Starts a ZooKeeper-coordinated worker identified by this machine's host name and local address;
 * main returns right after start, without waiting on the worker.
 */
package crawler.main;

import java.io.IOException;
import java.net.InetAddress;

import jp.queuelinker.system.zookeeper.WorkerByZooKeeper;

import org.apache.zookeeper.KeeperException;

public class QueueLinkerWorkerMain {
	public static void main(String[] args) throws IOException, KeeperException, InterruptedException{
		InetAddress address = InetAddress.getLocalHost();
		WorkerByZooKeeper worker = new WorkerByZooKeeper(System.getProperty("crawler.zookeeper", "203.0.113.10:2181"), 30000, InetAddress.getLocalHost().getHostName(), address);
		worker.start();
	}
}
