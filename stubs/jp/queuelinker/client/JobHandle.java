/* Stand-in for QueueLinker (not served by any registry): written from the crawler's callers. */
package jp.queuelinker.client;

import java.io.Serializable;

public class JobHandle implements Serializable {
	private static final long serialVersionUID = 1L;

	final String id;

	JobHandle(String id) {
		this.id = id;
	}
}
