/* Stand-in for QueueLinker (not served by any registry): written from the crawler's callers. */
package jp.queuelinker.module.base;

/** Marker: the state of such a module is kept in a snapshot. */
public interface SnapShottable {
}
