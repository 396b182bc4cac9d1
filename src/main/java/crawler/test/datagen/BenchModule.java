/*
 * Replays resolved URLs from a file to the default output. For each list taken from the input, it
 * reports completion once it has seen as many distinct record ids as the list holds. Ids come from
 * each record's Integer option and are remembered across all lists in a bit set, so a repeated id
 * is never counted a second time.
 */
package crawler.test.datagen;

import crawler.data.ResolvedURL;
import crawler.data.URLString;
import crawler.data.WaitingUrlList;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.BitSet;

import jp.queuelinker.module.InputQueue;
import jp.queuelinker.module.InputStaff;
import jp.queuelinker.module.OutputQueue;
import jp.queuelinker.module.OutputStaff;
import jp.queuelinker.module.QueueLinkerService;
import jp.queuelinker.module.base.ConstructorArguments;
import jp.queuelinker.module.base.PullModule;

public class BenchModule extends PullModule<WaitingUrlList, ResolvedURL> {
	private final String fileName;
	private final ResolvedFileReader scanner;
	/**
	 * Indexed by record id, so ids must be non-negative, because BitSet rejects negative indexes.
	 */
	private final BitSet bitSet = new BitSet(100000000);

	private int doneCount = 0;
	private WaitingUrlList currentList;

	/**
	 * A fixed four-byte address attached to the initial record and to every finish record.
	 */
	private final byte[] dummyIp = {(byte)0, (byte)123, (byte)169, (byte)31};

	public BenchModule(ConstructorArguments arguments) throws IOException {
		super(arguments);
		this.fileName = (String) arguments.getArgument("FILE_NAME");
		this.scanner = new ResolvedFileReader(fileName);
	}

	public void execute(InputStaff<WaitingUrlList> inputStaff,
			OutputStaff<ResolvedURL> outputStaff, QueueLinkerService service) {
		InputQueue<WaitingUrlList> input = inputStaff.getDefaultInputQueue();
		OutputQueue<ResolvedURL> output = outputStaff.getDefaultOutputQueue();
		OutputQueue<ResolvedURL> finishOutput = outputStaff.getOutputQueue("FinishQueue");
		try {
			// One fixed URL is sent out before the first blocking take on the input.
			output.put(new ResolvedURL(new URLString("http://www.google.co.jp"), dummyIp));
			currentList = input.take();
			while(scanner.hasNext()) {
				ResolvedURL data = scanner.next();
				output.put(data);
				int id = (Integer) data.getOption();
				if (!bitSet.get(id)) {
					bitSet.set(id, true);
					// Example: with a list of size 3 and ids 5, 5, 7, 9, the count reaches 3 after
					// id 9. Three finish records go out, the count resets and the next list is
					// taken.
					if (++doneCount == currentList.size()) {
						for (int i = 0; i < doneCount; i++) {
							finishOutput.put(new ResolvedURL(new URLString("http://www.google.co.jp"), dummyIp));
						}
						doneCount = 0;
						currentList = input.take();
					}
				}
			}
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
		catch (InterruptedException e) {
		}
		catch (IOException e) {
			service.notifyException(e);
		}
	}

}
