/*
 * Consumes DownloadedData items as a single-instance sink and discards each one without keeping
 * any count or state.
 */
package crawler.modules;

import crawler.data.DownloadedData;

import jp.queuelinker.client.LogicalVertexProperty;
import jp.queuelinker.client.LogicalVertexProperty.VertexPropertyBuilder;
import jp.queuelinker.client.VertexDistributingMode;
import jp.queuelinker.module.QueueLinkerService;
import jp.queuelinker.module.base.SinkModule;

public class DownloadErrorCounter extends SinkModule<DownloadedData> {

	/**
	 * The body is empty, so nothing about the item is recorded, not even its error.
	 */
	@Override
	public void execute(DownloadedData item, QueueLinkerService service) {

	}

	public static LogicalVertexProperty getProperty() {
		VertexPropertyBuilder builder = new VertexPropertyBuilder();
		builder.distributingMode(VertexDistributingMode.SINGLE);
		return builder.build();
	}

}
