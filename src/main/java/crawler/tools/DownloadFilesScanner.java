package crawler.tools;

import crawler.data.DownloadedData;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * Scan the download files in a directory.
 * When the constructor of this class is called, the first entry of the first file will be read.
 * The entry can be got by calling next().
 * You can use hasNext() to check the existence of the next entry.
 * If there are no entries, all the resources of the file will be released naturally.
 *
 */
public final class DownloadFilesScanner
{
    private final String dirName;

    private File[] dataFiles;

    /**
     * Starts at -1 so the first ++index in checkNext() opens file 0.
     */
    private int index = -1;

    private DownloadFileReader reader;

    /**
     * Create a {@code DownloadFilesScanner} that scan the directory specified by {@code dirName}.
     *
     * @param dirName name of the directory
     * @exception IOException if failed to read files
     */
    public DownloadFilesScanner(String dirName) throws IOException
    {
        this.dirName = dirName;
        scanDirectory();
        checkNext();
    }

    /**
     * Check the existence of the downloaded data.
     *
     * @return true if the downloaded data remains.
     */
    public boolean hasNext()
    {
        // checkNext() leaves index equal to dataFiles.length only after the last file is used up.
        if (index < dataFiles.length) {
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
        DownloadedData ret = reader.next();

        // Moves to the next non-empty file now, so hasNext() is correct before the following call.
        checkNext();

        return ret;
    }

    /**
     * Check next file if we have read all the data from the current file.
     *
     * @exception IOException if failed to open next file
     */
    private void checkNext() throws IOException
    {
        // Files with no entries are skipped, because their reader reports no next entry right
        // away.
        while (reader == null || reader.hasNext() == false) {

            if (++index < dataFiles.length) {
                // The previous reader has already closed itself by reaching its end.
                reader = new DownloadFileReader(dataFiles[index].getAbsolutePath());
                continue;
            }

            break;
        }
    }

    /**
     * Scan the directory and get all the download files in the directory.
     */
    private void scanDirectory()
    {
        File directory = new File(dirName);
        if (directory.isDirectory() == false) {
            throw new RuntimeException("The path is not a directory");
        }

        // listFiles() does not promise any order, so files may be visited in any order.
        dataFiles = directory.listFiles(new NameFilter());
    }

    /**
     * A class that is used to filter file names.
     */
    private class NameFilter implements FilenameFilter
    {
        @Override
        public boolean accept(File dir, String name)
        {
            // matches() must match the whole name, so names with any prefix or suffix are
            // rejected.
            return name.matches("data-[0-9][0-9]\\.[0-9][0-9]\\.[0-9][0-9]-[0-9][0-9]\\.[0-9][0-9]\\.[0-9][0-9]");
        }
    }
}
