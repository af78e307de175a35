/*
 * Builds a new executor that starts one named virtual thread for each submitted task.
 */
package ru.ralvetro.cache.async.executor.impl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import ru.ralvetro.cache.async.executor.ExecutorProvider;

public class VirtualExecutorProvider implements ExecutorProvider {

  @Override
  public ExecutorService buildExecutor(String contextKey) {
    var threadNamePrefix = buildThreadNamePrefix(contextKey);
    // The counter starts at 0, so key "users" names threads "async-cacheable-users-thread-0", then
    // "-1", and so on.
    ThreadFactory factory = Thread.ofVirtual().name(threadNamePrefix, 0L).factory();
    return Executors.newThreadPerTaskExecutor(factory);
  }

}
