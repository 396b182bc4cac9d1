/* Stand-in for QueueLinker (not served by any registry): written from the crawler's callers. */
package jp.queuelinker.client;

import java.io.Serializable;

public class InputQueueHandle implements Serializable {
	private static final long serialVersionUID = 1L;

	final Vertex vertex;
	final int index;

	InputQueueHandle(Vertex vertex, int index) {
		this.vertex = vertex;
		this.index = index;
	}
}
