/*
 * Sink vertex that appends each ResolvedURL to one file. Each record is written as a 4-byte length
 * from ByteConverter followed by the BSON bytes, the layout that ResolvedFileReader reads back.
 * Writes are buffered, so terminate must close the stream before the last bytes reach the file.
 */
package crawler.test.datagen;

import crawler.data.ResolvedURL;
import crawler.util.ByteConverter;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.queuelinker.module.QueueLinkerService;
import jp.queuelinker.module.base.ConstructorArguments;
import jp.queuelinker.module.base.SinkModule;

import org.bson.BSON;
import org.bson.BasicBSONObject;

public class ResolvedFileWriter extends SinkModule<ResolvedURL> {
	private final String fileName;
	private final BufferedOutputStream out;
	private int counter;

	public ResolvedFileWriter(ConstructorArguments arguments) throws FileNotFoundException {
		this.fileName = (String) arguments.getArgument("FILE_NAME");
		this.out = new BufferedOutputStream(new FileOutputStream(fileName));
	}

	@Override
	public void execute(ResolvedURL item, QueueLinkerService service) {
		try {
			BasicBSONObject bson = new BasicBSONObject();
			item.serialize(bson);
			byte[] encodedData = BSON.encode(bson);
			byte[] length = ByteConverter.getByteArrayOfInt(encodedData.length);
			out.write(length);
			out.write(encodedData);
			// Logs progress every 1000 records, for example at 1000 and at 2000.
			if (++counter % 1000 == 0)
				service.getLogger().info("Now: " + counter);
		} catch (IOException e) {
			service.notifyException(e);
		}
	}

	public void terminate() {
		try {
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
