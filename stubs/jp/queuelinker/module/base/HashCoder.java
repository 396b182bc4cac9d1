/* Stand-in for QueueLinker (not served by any registry): written from the crawler's callers. */
package jp.queuelinker.module.base;

import java.io.Serializable;

/** Picks the thread of a HASH-distributed vertex for an item: equal keys meet the same thread. */
public interface HashCoder extends Serializable {
	int hash(Object item);
}
