/*
 * Holds what a download of a ResolvedURL produced: the bytes, a time, the exception text and the
 * download type, next to the URL's IP address, robots flag and downloadable flag. The public
 * constructor turns an exception into its text, so a record only ever holds a string. serialize
 * adds these fields to the keys ResolvedURL writes, and deserialize reads them back. indexable and
 * followable are not written, so a record read back starts with both false.
 */
package crawler.data;

import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;

import org.bson.BasicBSONObject;

/** What a downloader fetched for a URL: the data, or the exception that stopped the download. */
public class DownloadedData extends ResolvedURL {

	private static final long serialVersionUID = -1206565880744735036L;

	public enum DownloadType {
		ROBOTS, ACTUAL, ERROR
	}

	private final byte[] data;
	private final long time;
	private final String error;
	private final DownloadType type;
	private boolean indexable;
	private boolean followable;

	public DownloadedData(ResolvedURL url, byte[] data, long time, Exception exception, DownloadType type) {
		// A null exception gives a null error, which is what makes getStatusCode return 200.
		this(url, data, time, exception == null ? null : exception.toString(), type);
	}

	private DownloadedData(ResolvedURL url, byte[] data, long time, String error, DownloadType type) {
		// The three-argument ResolvedURL constructor leaves downloadable false, so the next line
		// copies it across.
		super(url, url.getIPAddress(), url.getRobotsFlag());
		setDownloadableFlag(url.isDownloadable());
		this.data = data;
		this.time = time;
		this.error = error;
		this.type = type;
	}

	public byte[] getData() {
		return data;
	}

	/** 200 when the download ended without an exception, -1 when it failed. */
	public int getStatusCode() {
		// Only the error decides the status: a record read back with an "error" key gives -1, even
		// if it has data.
		return error == null ? 200 : -1;
	}

	/** The page as text; ASCII links survive whatever the page's charset. Empty without data. */
	public String parseAsText() {
		return data == null ? "" : new String(data, StandardCharsets.UTF_8);
	}

	public boolean isIndexable() {
		return indexable;
	}

	public void setIndexable(boolean indexable) {
		this.indexable = indexable;
	}

	public boolean isFollowable() {
		return followable;
	}

	public void setFollowable(boolean followable) {
		this.followable = followable;
	}

	@Override
	public void serialize(BasicBSONObject bson) {
		super.serialize(bson);
		// Null data and null error are left out; a missing key reads back as null in deserialize.
		if (data != null) {
			bson.put("data", data);
		}
		bson.put("time", time);
		if (error != null) {
			bson.put("error", error);
		}
		// The type is stored by its name, and deserialize maps it back with valueOf, so renaming a
		// constant breaks stored records.
		bson.put("type", type.name());
	}

	public static DownloadedData deserialize(BasicBSONObject bson) throws MalformedURLException {
		return new DownloadedData(new ResolvedURL(bson), (byte[]) bson.get("data"), bson.getLong("time"),
				bson.getString("error"), DownloadType.valueOf(bson.getString("type")));
	}
}
