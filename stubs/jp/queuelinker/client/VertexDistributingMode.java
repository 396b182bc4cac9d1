/* Stand-in for QueueLinker (not served by any registry): written from the crawler's callers. */
package jp.queuelinker.client;

public enum VertexDistributingMode {
	HASH, FULL, SINGLE
}
