/*
 * Pairs a cache name with its executor provider; equals and hashCode compare only the name.
 */
package ru.ralvetro.cache.async.executor;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@AllArgsConstructor
public class CacheLoadingExecutorProvider {

  private String cacheName;

  @EqualsAndHashCode.Exclude
  private ExecutorProvider executorProvider;

}
