/*
 * Each test builds its own application context from TestApplication with extra properties or
 * beans. The tests cover the global switch, warm-up turned off together with virtual threads, a
 * startup failure caused by a warm-up method that does not exist, and executors supplied by the
 * application. Results are read through CachedService's run counters and the name of the thread
 * that last ran a method body.
 */
package ru.ralvetro.cache.async;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import ru.ralvetro.cache.async.executor.CacheLoadingExecutorProvider;
import ru.ralvetro.cache.async.executor.ExecutorProvider;
import ru.ralvetro.cache.async.executor.impl.WrappedExecutorProvider;

/**
 * Jobs that need a context of their own: switches, threads, executors and a failing start.
 */
class AsyncCachingContextsTest {

    /**
     * withPropertyValues and withBean return new runners, so this base runner stays the same for
     * every test.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withUserConfiguration(TestApplication.class);

    @Test
    void globalSwitchOffCallsMethodsDirectly() {
        runner.withPropertyValues("spring.cache.async.enabled=false").run(context -> {
            CachedService service = context.getBean(CachedService.class);
            // Zero warm-up runs shows warm-up was skipped, and the repeated call below reaches #2,
            // so no cache answered it.
            assertThat(service.runs("warm")).isZero();
            service.all("a", 1);
            assertThat(service.all("a", 1)).isEqualTo("all[a, 1]#2");
        });
    }

    @Test
    void warmUpSwitchOffAndVirtualThreads() {
        runner.withPropertyValues("spring.cache.async.warmup=false", "spring.threads.virtual.enabled=true").run(context -> {
            CachedService service = context.getBean(CachedService.class);
            // Warm-up is off, but caching still works: the two calls return equal values.
            assertThat(service.runs("warm")).isZero();
            assertThat(service.all("a", 1)).isEqualTo(service.all("a", 1));
            // With virtual threads enabled, the load ran on a thread named after the cache 'all'
            // with index 0.
            assertThat(service.lastThread()).isEqualTo("async-cacheable-all-thread-0");
        });
    }

    @Test
    void missingWarmUpMethodFailsStart() {
        // BadWarmUp names a warm-up method 'missing' that does not exist, so startup fails and the
        // message quotes the cache name.
        runner.withBean(BadWarmUp.class).run(context -> assertThat(context.getStartupFailure())
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessageContaining("'bad-warm-up'"));
    }

    @Test
    void applicationExecutorsLoadCachesAfterWarmUp() {
        // more threads than warm-up methods: warm-up tasks wait for loads on the same pool
        ExecutorService pool = Executors.newFixedThreadPool(8, Thread.ofPlatform().name("app-", 0).factory());
        ExecutorService own = Executors.newSingleThreadExecutor(Thread.ofPlatform().name("own").factory());
        // The provider under the default bean name replaces the executor for all caches, and the
        // CacheLoadingExecutorProvider sends only the loads of 'key-args' to the single 'own'
        // thread.
        runner.withBean(ExecutorProvider.DEFAULT_EXECUTOR_PROVIDER_BEAN_NAME, ExecutorProvider.class, () -> new WrappedExecutorProvider(pool))
                .withBean(CacheLoadingExecutorProvider.class, () -> new CacheLoadingExecutorProvider("key-args", new WrappedExecutorProvider(own)))
                .run(context -> {
                    CachedService service = context.getBean(CachedService.class);
                    // Warm-up still runs once when loads go to the application pool.
                    assertThat(service.runs("warm")).isEqualTo(1);
                    service.all("a", 1);
                    // Loads for 'all' ran on the application pool, whose threads are named app-0
                    // to app-7.
                    assertThat(service.lastThread()).startsWith("app-");
                    service.keyArgs("a", "b");
                    assertThat(service.lastThread()).isEqualTo("own");
                });
        // Closing the context must leave an executor it was given running, so the test shuts both
        // down itself.
        assertThat(pool.isShutdown()).isFalse();
        pool.shutdown();
        own.shutdown();
    }

    static class BadWarmUp {

        @AsyncCacheable(value = "bad-warm-up", warmup = true, warmupMethodName = "missing")
        public String load(String a) {
            return a;
        }
    }
}
