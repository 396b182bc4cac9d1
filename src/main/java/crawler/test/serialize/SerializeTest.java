/*
 * Writes a BloomFilterModule sized from MiscConstant values to tmp/test using Java object
 * serialization, then reads it back from the same file, so the run passes if neither step throws.
 */
package crawler.test.serialize;

import crawler.modules.BloomFilterModule;
import crawler.modules.MiscConstant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Test of serialization of {@link BloomFilterModule}.
 *
 */
public class SerializeTest
{
    public static void main(String[] args) throws IOException, ClassNotFoundException
    {
        // The path is relative to the working directory, and FileOutputStream fails if the tmp
        // directory does not exist.
        FileOutputStream outputStream = new FileOutputStream(new File("tmp/test"));
        ObjectOutputStream output = new ObjectOutputStream(outputStream);

        BloomFilterModule bfm = new BloomFilterModule(BloomFilterModule.createConstructorArguments(MiscConstant.PREDICT_DATA_SIZE, MiscConstant.HASH_FUNCTION_SIZE, MiscConstant.ALLOWED_FALSE_POSITIVE_RATE));

        output.writeObject(bfm);
        // Closing flushes the buffered object stream before the same file is reopened for reading.
        output.close();

        FileInputStream inputStream = new FileInputStream(new File("tmp/test"));
        ObjectInputStream input = new ObjectInputStream(inputStream);

        bfm = (BloomFilterModule)input.readObject();
        input.close();
    }
}
