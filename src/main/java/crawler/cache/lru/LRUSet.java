package crawler.cache.lru;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A set of at most {@code capacity} elements that evicts the least recently used one.
 */
public class LRUSet<E> implements Serializable {

	private static final long serialVersionUID = -2360834281542311571L;

	private final int capacity;

	private final LinkedHashMap<E, Boolean> map = new LinkedHashMap<E, Boolean>(16, 0.75f, true);

	public LRUSet(int capacity) {
		this.capacity = capacity;
	}

	/** Whether the element is in the set; a hit makes it the most recently used. */
	public boolean contains(E element) {
		return map.get(element) != null;
	}

	/** Puts the element and returns the element that this evicted, or null. */
	public E putAndGetRemoved(E element) {
		map.put(element, Boolean.TRUE);
		if (map.size() <= capacity) {
			return null;
		}
		Iterator<E> eldest = map.keySet().iterator();
		E removed = eldest.next();
		eldest.remove();
		return removed;
	}
}
