/*
 * A LinkedHashMap kept in access order and capped at capacity; insert and lookup are put and get.
 */
package lip6.util;

import java.time.Clock;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bounded map that drops its least recently used entry when it is full
 */
public class LRUList<K, V> extends LinkedHashMap<K, V> {

  private final int capacity;

  /**
   * The clock is the node's; entries are ordered by use, which needs no time.
   */
  public LRUList (int capacity, Clock clock) {
    // The true flag orders entries by access, so every lookup counts as a use.
    super(16, 0.75f, true);
    this.capacity = capacity;
  }

  public void insert (K key, V value) { put(key, value); }

  /** Returns the value of key, or null, and makes key the most recently used */
  public V lookup (K key) { return get(key); }

  protected boolean removeEldestEntry (Map.Entry<K, V> eldest) {
    // Runs after each put. Once size passes capacity, the least recently used entry is dropped;
    // for example, with capacity 2, inserting a and b, looking up a, then inserting c drops b.
    return size() > capacity;
  }
}
