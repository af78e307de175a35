/*
 * Hands out one preset ExecutorService for every context key.
 */
package ru.ralvetro.cache.async.executor.impl;

import java.util.concurrent.ExecutorService;

import lombok.RequiredArgsConstructor;

import ru.ralvetro.cache.async.executor.ExecutorProvider;

@RequiredArgsConstructor
public class WrappedExecutorProvider implements ExecutorProvider {

  /**
   * Set once by the constructor Lombok generates for this final field and never replaced.
   */
  private final ExecutorService executorService;

  @Override
  public ExecutorService buildExecutor(String contextKey) {
    // Ignores contextKey; all callers share this one instance.
    return executorService;
  }

}
