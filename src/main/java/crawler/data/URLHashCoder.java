package crawler.data;

import jp.queuelinker.module.base.HashCoder;

/** Hashes an item by the URL, so equal ones meet the same thread. */
public class URLHashCoder implements HashCoder {

	private static final long serialVersionUID = 1L;

	@Override
	public int hash(Object item) {
		return ((URLString) item).getURL().hashCode();
	}
}
