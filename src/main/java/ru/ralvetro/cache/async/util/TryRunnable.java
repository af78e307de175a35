/*
 * Adapts a body that may throw any Throwable into a Runnable.
 */
package ru.ralvetro.cache.async.util;

import lombok.SneakyThrows;

@FunctionalInterface
public interface TryRunnable extends Runnable {

    @Override
    @SneakyThrows
    default void run() {
        // SneakyThrows lets checked exceptions from tryRun escape without being wrapped.
        tryRun();
    }

    void tryRun() throws Throwable;

}
