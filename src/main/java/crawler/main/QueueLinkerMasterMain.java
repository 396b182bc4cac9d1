/*
 * Starts a ZooKeeper-coordinated master at the crawler.zookeeper address, or a default, then
 * blocks on join until it stops.
 */
package crawler.main;

import java.io.IOException;

import jp.queuelinker.system.zookeeper.MasterByZookeeper;

import org.apache.zookeeper.KeeperException;

public class QueueLinkerMasterMain {
	public static void main(String[] args) throws IOException, KeeperException, InterruptedException{
		MasterByZookeeper master = new MasterByZookeeper(System.getProperty("crawler.zookeeper", "203.0.113.10:2181"), 30000);
		master.start();
		master.join();
	}
}
