/*
 * Contract for building an ExecutorService for a context key, with a shared thread-name prefix
 * helper.
 */
package ru.ralvetro.cache.async.executor;

import java.util.concurrent.ExecutorService;

public interface ExecutorProvider {

  String DEFAULT_EXECUTOR_PROVIDER_BEAN_NAME = "defaultExecutorProvider";

  String ASYNC_CACHEABLE_EXECUTOR_THREAD_NAME_TEMPLATE = "async-cacheable-%s-thread-";

  default String buildThreadNamePrefix(String contextKey) {
    // For key "users" the prefix is "async-cacheable-users-thread-".
    return String.format(ASYNC_CACHEABLE_EXECUTOR_THREAD_NAME_TEMPLATE, contextKey);
  }

  ExecutorService buildExecutor(String contextKey);

}
