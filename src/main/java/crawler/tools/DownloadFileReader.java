package crawler.tools;

import crawler.data.DownloadedData;
import crawler.util.ByteConverter;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

import org.bson.BSON;
import org.bson.BasicBSONObject;

/**
 * Read downloaded data file.
 * When the constructor of this class is called, the first entry of the file will be read.
 * The entry can be got by calling next().
 * You can use hasNext() to check the existence of the next entry.
 * If there are no entries, all the resources of the file will be released naturally.
 * To terminate the reading process before end of the file, please call close().
 *
 */
public final class DownloadFileReader
{
    /**
     * Each entry in the file is a 4-byte length followed by that many bytes of BSON.
     */
    private final BufferedInputStream input;

    /**
     * One entry is read ahead, so hasNext() can answer without touching the file; null means the
     * data is used up.
     */
    private DownloadedData nextData;

    /**
     * Create a {@code DownloadFileReader} that read the file specified by the argument fileName.
     *
     * @param fileName name of the file
     * @exception IOException if failed to read the file
     */
    public DownloadFileReader(String fileName) throws IOException
    {
        input = new BufferedInputStream(new FileInputStream(fileName));
        // Reading ahead here means an empty file is closed before the constructor returns.
        readNext();
    }

    /**
     * Check the existence of the downloaded data.
     *
     * @return true if the downloaded data remains.
     */
    public boolean hasNext()
    {
        if (nextData != null) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Get the next downloaded data.
     *
     * @return the next downloaded data
     * @exception IOException if failed to get the next download data
     */
    public DownloadedData next() throws IOException
    {
        // Once the data is used up, this returns null without reading again.
        DownloadedData ret = nextData;

        if (nextData != null) {
            readNext();
        }

        return ret;
    }

    /**
     * Quit reading the file.
     *
     * @exception IOException if failed to close the file.
     */
    public void close() throws IOException
    {
        input.close();
    }

    /**
     * Read the next downloaded data.
     *
     * @exception IOException if failed to read next downloaded data.
     */
    @SuppressWarnings("deprecation")
    private void readNext() throws IOException
    {
        int done = 0;
        int read;

        byte[] length = new byte[Integer.SIZE / 8];

        // read() may return fewer bytes than asked, so keep reading until the whole length prefix
        // is filled or the stream ends.
        do {
            read = input.read(length, done, length.length - done);
            done += read;
        } while (done != length.length && read != -1);

        // A stream that ends while reading the length prefix is taken as the normal end of the
        // data.
        if (read == -1) {
            nextData = null;
            this.close();
            return;
        }

        // A zero length gives an empty array, and the loop below exits after a read that returns
        // 0.
        byte[] data = new byte[ByteConverter.getIntValue(length)];
        done = 0;
        do {
            read = input.read(data, done, data.length - done);
            done += read;
        } while (done != data.length && read != -1);

        // A stream that ends inside an entry body is treated as a corrupted file.
        if (read == -1) {
            nextData = null;
            this.close();
            throw new RuntimeException("Illegal end of the file. The file may be corupted.");
        }

        try {
            BasicBSONObject bsonObj = (BasicBSONObject)BSON.decode(data);
            nextData = DownloadedData.deserialize(bsonObj);
        } catch (IOException | RuntimeException e) {
            this.close();
            throw e;
        }
    }
}
