package crawler.data;

import crawler.util.Utility;

import java.net.MalformedURLException;
import java.net.URL;

import org.bson.BasicBSONObject;

/**
 * A URL with the IPv4 address of its host and the host's robots flag: 2 robots.txt not known yet, 1 no
 * robots.txt (everything allowed), 0 robots.txt known and to be checked (which sets downloadable).
 */
public class ResolvedURL extends URLString {

	private static final long serialVersionUID = -3541380183530866585L;

	private byte[] ipAddress;
	private int robotsFlag;
	private boolean downloadable;

	public ResolvedURL(URLString url, byte[] ipAddress) {
		this(url, ipAddress, 2);
	}

	public ResolvedURL(URLString url, byte[] ipAddress, int robotsFlag) {
		super(url);
		this.ipAddress = ipAddress;
		this.robotsFlag = robotsFlag;
	}

	/** Reads back what {@link #serialize(BasicBSONObject)} wrote. */
	public ResolvedURL(BasicBSONObject bson) throws MalformedURLException {
		this(new URLString(bson.getString("url"), bson.get("option")), (byte[]) bson.get("ip"), bson.getInt("robots"));
		downloadable = bson.getBoolean("downloadable");
	}

	public void serialize(BasicBSONObject bson) {
		bson.put("url", getURL());
		if (getOption() instanceof Integer) {
			bson.put("option", getOption());
		}
		bson.put("ip", ipAddress);
		bson.put("robots", robotsFlag);
		bson.put("downloadable", downloadable);
	}

	public byte[] getIPAddress() {
		return ipAddress;
	}

	public void setIPAddress(byte[] ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getIPAddressString() {
		return Utility.createIPString(ipAddress);
	}

	public int getRobotsFlag() {
		return robotsFlag;
	}

	public void setRobotsFlag(int robotsFlag) {
		this.robotsFlag = robotsFlag;
	}

	public boolean isDownloadable() {
		return downloadable;
	}

	public void setDownloadableFlag(boolean downloadable) {
		this.downloadable = downloadable;
	}

	public URL createURL() {
		try {
			return new URL(getURL());
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The robots.txt of the URL's own host and port. */
	public URL createRobotsUrl() {
		URL url = createURL();
		try {
			return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/robots.txt");
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}
}
