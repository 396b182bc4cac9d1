/*
 * Source vertex that streams every record from a directory scanner to its output. Before sending
 * each record, it sets the record's option to a running counter starting at 0.
 */
package crawler.test.datagen;

import crawler.data.DownloadedData;
import crawler.tools.DownloadFilesScanner;

import java.io.IOException;

import jp.queuelinker.module.OutputQueue;
import jp.queuelinker.module.OutputStaff;
import jp.queuelinker.module.QueueLinkerService;
import jp.queuelinker.module.base.ConstructorArguments;
import jp.queuelinker.module.base.SourceModule;

public class DownloadedFileReadModule extends SourceModule<DownloadedData> {
	
	private final String dirName;
	private final DownloadFilesScanner scanner;

	public DownloadedFileReadModule(ConstructorArguments arguments) throws IOException {
		super(arguments);
		this.dirName = (String) arguments.getArgument("DIR_NAME");
		this.scanner = new DownloadFilesScanner(dirName);
	}

	public void execute(OutputStaff<DownloadedData> staff, QueueLinkerService service) {
		OutputQueue<DownloadedData> output = staff.getDefaultOutputQueue();
		DownloadedData data;
		int counter = 0;
		// After the scanner runs out, this loop keeps re-checking stopRequested until a stop
		// arrives. An IOException is reported and an interrupt is re-flagged, and either one ends
		// the method.
		while(!service.stopRequested()) {
			while (scanner.hasNext()) {
				try {
					data = scanner.next();
					data.setOption(counter++);
					output.put(data);
				} catch (IOException e) {
					service.notifyException(e);
					return;
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

}
