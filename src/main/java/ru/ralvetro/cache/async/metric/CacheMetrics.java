/*
 * Counts cache hits and misses per cache name as Micrometer counters and creates each counter on
 * first use. countCacheHitsOrMisses picks the hit or miss path. Each path looks up its own map and
 * registers a counter tagged with the cache name only when the name is new. Later calls reuse the
 * stored counter and skip the builder.
 */
package ru.ralvetro.cache.async.metric;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.concurrent.ConcurrentHashMap;

public class CacheMetrics {

  protected static final String METRIC_NAME_BASE = "cache.async";

  protected static final String METRIC_NAME_HIT = METRIC_NAME_BASE + ".hit";

  protected static final String METRIC_NAME_MISS = METRIC_NAME_BASE + ".miss";

  protected static final String METRIC_TAG_CACHE_NAME = "cacheName";

  private final MeterRegistry meterRegistry;

  /**
   * Keyed by cache name; ConcurrentHashMap makes creation per key atomic under concurrent calls.
   */
  private final ConcurrentHashMap<String, Counter> hitCounters;

  private final ConcurrentHashMap<String, Counter> missCounters;

  public CacheMetrics(MeterRegistry meterRegistry) {
    this.meterRegistry = meterRegistry;
    this.hitCounters = new ConcurrentHashMap<>();
    this.missCounters = new ConcurrentHashMap<>();
  }

  public void countCacheHitsOrMisses(String cacheName, boolean valueExistsInCache) {
    if (valueExistsInCache) {
      incrementHitCounter(cacheName);
    } else {
      incrementMissCounter(cacheName);
    }
  }

  private void incrementHitCounter(String cacheName) {
    // For "users" the first call registers "cache.async.hit" tagged cacheName=users, and later
    // calls only increment it.
    var counter = hitCounters.computeIfAbsent(cacheName, this::createHitMetricForCache);
    counter.increment();
  }

  private Counter createHitMetricForCache(String cacheName) {
    return Counter.builder(METRIC_NAME_HIT)
        .tag(METRIC_TAG_CACHE_NAME, cacheName)
        .description("AsyncCacheable hit counts")
        .register(meterRegistry);
  }

  private void incrementMissCounter(String cacheName) {
    // Kept in a separate map, so one cache name gets a distinct hit counter and miss counter.
    var counter = missCounters.computeIfAbsent(cacheName, this::createMissMetricForCache);
    counter.increment();
  }

  private Counter createMissMetricForCache(String cacheName) {
    return Counter.builder(METRIC_NAME_MISS)
        .tag(METRIC_TAG_CACHE_NAME, cacheName)
        .description("AsyncCacheable miss counts")
        .register(meterRegistry);
  }

}
