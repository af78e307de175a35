/*
 * Returns the JVM-wide common ForkJoinPool and ignores the context key.
 */
package ru.ralvetro.cache.async.executor.impl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;

import ru.ralvetro.cache.async.executor.ExecutorProvider;

public class PlatformExecutorProvider implements ExecutorProvider {

  @Override
  public ExecutorService buildExecutor(String contextKey) {
    // Every call yields the same shared pool, and its shutdown calls have no effect.
    return ForkJoinPool.commonPool();
  }

}
