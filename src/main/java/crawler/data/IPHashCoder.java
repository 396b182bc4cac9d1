package crawler.data;

import crawler.util.ByteConverter;

import jp.queuelinker.module.base.HashCoder;

/** Hashes an item by the IPv4 address, so equal ones meet the same thread. */
public class IPHashCoder implements HashCoder {

	private static final long serialVersionUID = 1L;

	@Override
	public int hash(Object item) {
		return ByteConverter.getIntValue(((ResolvedURL) item).getIPAddress());
	}
}
