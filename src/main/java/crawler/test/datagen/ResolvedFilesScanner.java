/*
 * Chains ResolvedFileReaders over every file in a directory whose name matches a fixed pattern,
 * taking the files in the order listFiles returns them. Together they appear as one stream of
 * ResolvedURL records.
 */
package crawler.test.datagen;

import crawler.data.ResolvedURL;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

public final class ResolvedFilesScanner {
	private final String dirName;
	private File[] dataFiles;
	/**
	 * -1 means no file has been opened yet; checkNext increments it before each use.
	 */
	private int index = -1;
	private ResolvedFileReader reader;

	public ResolvedFilesScanner(String dirName) throws IOException {
		this.dirName = dirName;
		this.scanDirectory();
		this.checkNext();
	}

	/**
	 * True while index points at a file. Once checkNext has passed the last file, index equals the
	 * array length.
	 */
	public boolean hasNext() {
		if (index < dataFiles.length)
			return true;
		else
			return false;
	}

	public ResolvedURL next() throws IOException {
		ResolvedURL ret = reader.next();
		checkNext();
		return ret;
	}

	/**
	 * Skips files with no records. With files A (2 records), B (empty) and C (1 record), the
	 * reader moves from A to C after A's second record. An empty directory leaves index at 0, so
	 * hasNext is false.
	 */
	private void checkNext() throws IOException {
		// 次のElementが見つかるまで
		while (reader == null || !reader.hasNext()) {
			// ディレクトリの最後まで行ってしまったら終わり
			if (++index < dataFiles.length) {
				reader = new ResolvedFileReader(dataFiles[index].getAbsolutePath());
			} else {
				break;
			}
		}
	}

	private void scanDirectory() {
		final File directory = new File(dirName);
		if (!directory.isDirectory()) {
			throw new RuntimeException("The path is not a directory");
		}
		dataFiles = directory.listFiles(new NameFilter());
	}

	private class NameFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String name) {
			// Accepts names made of six two-digit groups, such as "data-01.02.03-04.05.06".
			return name.matches("data-[0-9][0-9]\\.[0-9][0-9]\\.[0-9][0-9]-[0-9][0-9]\\.[0-9][0-9]\\.[0-9][0-9]");
		}
	}

}
