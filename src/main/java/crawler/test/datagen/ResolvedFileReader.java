/*
 * Reads a file of length-prefixed BSON records one record ahead. Each record is a 4-byte length
 * decoded by ByteConverter, followed by that many bytes, which is the layout ResolvedFileWriter
 * writes. The constructor loads the first record, hasNext reports whether a record is buffered,
 * and next returns that record while loading the following one.
 */
package crawler.test.datagen;

import crawler.data.ResolvedURL;
import crawler.util.ByteConverter;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

import org.bson.BSON;
import org.bson.BasicBSONObject;

public final class ResolvedFileReader {
	private final BufferedInputStream input;
	private ResolvedURL nextData;

	public ResolvedFileReader(String fileName) throws IOException {
		this.input = new BufferedInputStream(new FileInputStream(fileName));
		this.readNext();
	}

	public boolean hasNext() {
		if (nextData != null)
			return true;
		else
			return false;
	}

	public ResolvedURL next() throws IOException {
		ResolvedURL ret = nextData;
		if (nextData != null) {
			this.readNext();
		}
		return ret;
	}

	public void close() throws IOException {
		input.close();
	}

	private void readNext() throws IOException {
		int done = 0;
		byte[] length = new byte[4];
		int read;
		// read may return fewer bytes than requested, so it loops until the buffer is full or the
		// stream ends.
		do {
			read = input.read(length, done, length.length - done);
			done += read;
		} while (done != length.length && read != -1);
		// Reaching end of stream while reading the length counts as a normal end: the reader
		// closes itself and hasNext becomes false.
		if (read == -1) {
			nextData = null;
			close();
			return;
		}

		byte[] data = new byte[ByteConverter.getIntValue(length)];
		done = 0;
		do {
			read = input.read(data, done, data.length - done);
			done += read;
		} while (done != data.length && read != -1);
		// Reaching end of stream inside a record body is an error. The stream is closed before the
		// exception is thrown.
		if (read == -1) {
			nextData = null;
			close();
			throw new IOException("Illegal end of the file. The file may be corupted.");
		}

		BasicBSONObject bsonObj = (BasicBSONObject) BSON.decode(data);
		nextData  = new ResolvedURL(bsonObj);
	}

}
