/*
 * Appends every DownloadedData it receives to a series of local files as BSON records, each
 * preceded by a length prefix from ByteConverter. initialize opens the first file, named from
 * filePrefix plus a second-resolution timestamp, and must run before execute. terminate closes the
 * current file. execute switches to a new timestamped file when the next payload would push the
 * running byte count past chunkFileSize.
 */
package crawler.modules;

import crawler.data.DownloadedData;
import crawler.util.ByteConverter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.queuelinker.client.LogicalVertexProperty;
import jp.queuelinker.client.LogicalVertexProperty.VertexPropertyBuilder;
import jp.queuelinker.client.VertexDistributingMode;
import jp.queuelinker.module.QueueLinkerService;
import jp.queuelinker.module.base.ConstructorArguments;
import jp.queuelinker.module.base.SinkModule;

import org.bson.BSON;
import org.bson.BasicBSONObject;

public class DataStoreModule extends SinkModule<DownloadedData> {

	private final String filePrefix;
	private String currentFileName;
	private final long chunkFileSize;
	/**
	 * Counts the bytes written to the current file, including both length prefixes and BSON
	 * bodies; it is reset to 0 on rotation.
	 */
	private long currentFileSize;
	private FileOutputStream out;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yy.MM.dd-HH.mm.ss");

	public DataStoreModule(ConstructorArguments arguments) {
		super(arguments);
		filePrefix = (String) arguments.getArgument("filePrefix");
		chunkFileSize = (long) arguments.getArgument("chunkFileSize");
	}

	public void initialize() {
		try {
			currentFileName = dateFormat.format(new Date(System.currentTimeMillis()));
			// The file is opened without append, so an existing file with the same name is
			// overwritten.
			out = new FileOutputStream(new File(filePrefix + "-" + currentFileName));
		} catch (FileNotFoundException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void terminate() {
		try {
			out.close();
		} catch (IOException e) {

		}
	}

	@Override
	public void execute(DownloadedData item, QueueLinkerService service) {
		try {
			// Items with null data never trigger rotation, but they are still written below.
			if (item.getData() != null) {
				// The check uses the raw payload size, while the counter grows by the encoded
				// record size. For example, with chunkFileSize 1000 and 900 bytes already written,
				// a 150-byte payload rotates the file first.
				if (currentFileSize + item.getData().length > chunkFileSize) {
					rotateFile();
				}
			}
			BasicBSONObject bson = new BasicBSONObject();
			item.serialize(bson);
			byte[] encodedData = BSON.encode(bson);
			byte[] length = ByteConverter.getByteArrayOfInt(encodedData.length);
			out.write(length);
			out.write(encodedData);
			currentFileSize += length.length + encodedData.length;
		} catch (IOException e) {
			// On a write failure the item is not retried and currentFileSize is left unchanged.
			service.notifyException(e);
		}
	}

	private void rotateFile() throws IOException {
		out.close();
		currentFileName = dateFormat.format(new Date(System.currentTimeMillis()));
		// a chunk that filled up within the second it was opened goes on in the same file
		out = new FileOutputStream(new File(filePrefix + "-" + currentFileName), true);
		currentFileSize = 0;
	}

	public static ConstructorArguments createConstractorArguments(String filePrefix, long chunkFileSize) {
		ConstructorArguments ret = new ConstructorArguments();
		ret.addArgument("filePrefix", filePrefix);
		ret.addArgument("chunkFileSize", chunkFileSize);
		return ret;
	}

	public static LogicalVertexProperty getProperty() {
		VertexPropertyBuilder builder = new VertexPropertyBuilder();
		builder.distributingMode(VertexDistributingMode.SINGLE);
		return builder.build();
	}
}
