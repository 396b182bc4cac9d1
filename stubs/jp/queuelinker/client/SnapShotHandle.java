/* Stand-in for QueueLinker (not served by any registry): written from the crawler's callers. */
package jp.queuelinker.client;

import java.io.File;

/** A snapshot written when a local job stopped. */
public class SnapShotHandle {
	final File file;

	SnapShotHandle(File file) {
		this.file = file;
	}
}
