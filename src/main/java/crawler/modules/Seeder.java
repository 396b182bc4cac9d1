/*
 * Puts the crawl's seed URLs into the default output queue once, taken either from a URL array
 * argument or from a file read line by line. The seeded flag is set before anything is put, so
 * every later call of execute returns at once. Only an interruption while putting clears the flag
 * again. A missing file is logged, and other read errors go to the service.
 */
package crawler.modules;

import crawler.data.URLString;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.net.MalformedURLException;

import jp.queuelinker.client.LogicalVertexProperty;
import jp.queuelinker.client.LogicalVertexProperty.VertexPropertyBuilder;
import jp.queuelinker.client.VertexDistributingMode;
import jp.queuelinker.log.LoggerService;
import jp.queuelinker.module.OutputQueue;
import jp.queuelinker.module.OutputStaff;
import jp.queuelinker.module.QueueLinkerService;
import jp.queuelinker.module.base.ConstructorArguments;
import jp.queuelinker.module.base.SnapShottable;
import jp.queuelinker.module.base.SourceModule;

/**
 * Sends on the seed URLs at depth 0: one URL a line of the file "seedFilePath", or the ready URLs "seeds".
 * A line that is not a URL is reported and skipped. A restored seeder does not send its seeds again.
 */
public class Seeder extends SourceModule<URLString> implements SnapShottable {

	private static final long serialVersionUID = -3779206779813525047L;

	private final String seedFilePath;
	private final URLString[] seeds;
	/**
	 * Not transient, so it is part of the state that a snapshot keeps.
	 */
	private boolean seeded;

	public Seeder(ConstructorArguments arguments) {
		super(arguments);
		seedFilePath = (String) arguments.getArgument("seedFilePath");
		seeds = (URLString[]) arguments.getArgument("seeds");
	}

	@Override
	public void execute(OutputStaff<URLString> staff, QueueLinkerService service) {
		if (seeded) {
			return;
		}
		seeded = true;
		OutputQueue<URLString> output = staff.getDefaultOutputQueue();
		LoggerService logger = service.getLogger(this);
		try {
			// When the array is given, the file path is never read, even if it is also set, and
			// each seed keeps whatever option it already carries.
			if (seeds != null) {
				for (URLString seed : seeds) {
					output.put(seed);
				}
				return;
			}
			// The try-with-resources closes the reader on every way out, an interrupted put
			// included.
			try (LineNumberReader reader = new LineNumberReader(new FileReader(seedFilePath))) {
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					// A line that is blank after trimming is skipped without a report, such as the
					// empty third line in the seeder test.
					if (line.length() == 0) {
						continue;
					}
					try {
						output.put(new URLString(line, 0));
					} catch (MalformedURLException e) {
						// getLineNumber counts the lines read so far, so it is the 1-based number
						// of the bad line, for example 2 for "not a url" in SchedulingTest.
						logger.error(String.format("Not a URL, skipped: %s line %d: %s", seedFilePath,
								reader.getLineNumber(), line));
					}
				}
			}
		} catch (FileNotFoundException e) {
			// Caught before IOException because it is a subclass; logging only, so the job goes on
			// with no seeds.
			logger.error("No seed file: " + seedFilePath);
		} catch (IOException e) {
			service.notifyException(e);
		} catch (InterruptedException e) {
			seeded = false; // a restored seeder sends its seeds again
			Thread.currentThread().interrupt();
		}
	}

	public static LogicalVertexProperty getProperty() {
		VertexPropertyBuilder builder = new VertexPropertyBuilder();
		builder.distributingMode(VertexDistributingMode.SINGLE);
		return builder.build();
	}
}
