/*
 * Every cached method of CachedService runs through one shared context. The properties turn off
 * the 'off' cache, set a one-second refresh time for 'refresh' and turn off warm-up for
 * 'warm-off'. CachedService keeps its counters for the whole context, so a test on one cache
 * cannot change the counts another test expects. The tests cover key building, naming rules,
 * disabled caches, reads that return the old value while a reload runs, warm-up, the manager's
 * invalidate and refresh calls, hit and miss counters, and changes to the environment. Gates hold
 * loads in flight so the timing-dependent steps can be observed.
 */
package ru.ralvetro.cache.async;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalArgumentException;
import static org.awaitility.Awaitility.await;

import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.context.environment.EnvironmentManager;

import io.micrometer.core.instrument.MeterRegistry;

import ru.ralvetro.cache.async.cache.CacheKeyProvider;
import ru.ralvetro.cache.async.config.AsyncCacheManager;

/**
 * The jobs through one application context, each on its own cache.
 */
@SpringBootTest(classes = TestApplication.class, properties = {
        "spring.cache.async.off.enabled=false",
        "spring.cache.async.refresh.refreshAfterTimeS=1",
        "spring.cache.async.warm-off.warmup=false"
})
class AsyncCachingTest {

    @Autowired
    CachedService service;
    @Autowired
    AsyncCacheManager manager;
    @Autowired
    CacheKeyProvider keys;
    @Autowired
    MeterRegistry meterRegistry;
    @Autowired
    EnvironmentManager environmentManager;

    @Test
    void cachesByAllArguments() {
        assertThat(service.all("a", 1)).isEqualTo("all[a, 1]#1");
        // The same arguments share one entry, and a different second argument creates a new one,
        // which gives #2.
        assertThat(service.all("a", 1)).isEqualTo("all[a, 1]#1");
        assertThat(service.all("a", 2)).isEqualTo("all[a, 2]#2");
        // A method with no arguments is also cached, so its body runs once.
        assertThat(service.noArgs()).isEqualTo(service.noArgs());
        assertThat(service.runs("no-args")).isEqualTo(1);
        // loads run on the common pool by default
        assertThat(service.lastThread()).startsWith("ForkJoinPool.commonPool");
    }

    @Test
    void cachesByKeyArguments() {
        assertThat(service.keyArgs("x", "k")).isEqualTo("key-args[x, k]#1");
        // Only argument index 1 forms the key, so 'y' with 'k' gets the value loaded for 'x',
        // while the new key 'j' runs the body again.
        assertThat(service.keyArgs("y", "k")).isEqualTo("key-args[x, k]#1");
        assertThat(service.keyArgs("x", "j")).isEqualTo("key-args[x, j]#2");
        // KEY_ARGS with no keyArgs, or with an index past the method's single argument, fails at
        // call time and the message names the cache.
        assertThatIllegalArgumentException().isThrownBy(() -> service.noKeyArgs("a")).withMessageContaining("'no-key-args'");
        assertThatIllegalArgumentException().isThrownBy(() -> service.badKeyArgs("a")).withMessageContaining("'bad-key-args'");
    }

    @Test
    void cachesByMethodName() {
        assertThat(service.byName("a")).isEqualTo("by-name[a]#1");
        // A METHOD_NAME key ignores the arguments, so 'b' gets the value loaded for 'a'.
        assertThat(service.byName("b")).isEqualTo("by-name[a]#1");
    }

    @Test
    void cacheNameFromEitherAttribute() {
        // cacheName works like value, and a method that sets neither fails when called.
        assertThat(service.aliased()).isEqualTo(service.aliased());
        assertThat(service.runs("aliased")).isEqualTo(1);
        assertThatIllegalArgumentException().isThrownBy(service::unnamed);
    }

    @Test
    void disabledCacheCallsMethod() {
        service.off();
        // The 'off' cache is switched off by a property, so the second call runs the body again.
        assertThat(service.off()).isEqualTo("off[]#2");
    }

    @Test
    void readAfterRefreshTimeGetsOldValueAndReloads() throws InterruptedException {
        // This releases one permit so the first load can pass its gate; otherwise the first call
        // would block.
        service.open("refresh");
        assertThat(service.refresh()).isEqualTo("refresh[]#1");
        // Waits past the one-second refreshAfterTimeS, so the next read starts a reload.
        Thread.sleep(1100);
        // the reload waits at the gate, so this read can only get the old value
        assertThat(service.refresh()).isEqualTo("refresh[]#1");
        // A second permit lets the pending reload finish, and reads then eventually return #2.
        service.open("refresh");
        await().atMost(Duration.ofSeconds(10)).until(service::refresh, "refresh[]#2"::equals);
    }

    @Test
    void warmsUpAtStart() {
        // Warm-up ran each warm-up cache once at startup, while 'warm-off' stayed cold because of
        // its property.
        assertThat(service.runs("warm")).isEqualTo(1);
        assertThat(service.runs("warm-args")).isEqualTo(1);
        assertThat(service.runs("warm-public")).isEqualTo(1);
        assertThat(service.runs("warm-off")).isZero();
        // Later calls get the warmed values, including warm-args, which warmUpArgs loaded with
        // 'w'.
        assertThat(service.warm()).isEqualTo("warm[]#1");
        assertThat(service.warmArgs("w")).isEqualTo("warm-args[w]#1");
    }

    @Test
    void managerInvalidatesAndRefreshesWithBuiltKeys() {
        assertThat(service.managed("a")).isEqualTo("managed[a]#1");
        // Invalidating the whole cache, or the key built the same way as the call's key, forces a
        // new load.
        manager.invalidateCache("managed");
        assertThat(service.managed("a")).isEqualTo("managed[a]#2");
        manager.invalidateCacheKey("managed", keys.buildKey("a"));
        assertThat(service.managed("a")).isEqualTo("managed[a]#3");

        // The body has run a fourth time by the time refreshCacheKey returns, but readers may see
        // the new value only later, hence the await.
        manager.refreshCacheKey("managed", keys.buildKey("a"));
        assertThat(service.runs("managed")).isEqualTo(4);
        await().atMost(Duration.ofSeconds(10)).until(() -> service.managed("a"), "managed[a]#4"::equals);
        // refreshCache reloads the entries already in the cache; here only key 'a' is present, so
        // the count becomes 5.
        manager.refreshCache("managed");
        assertThat(service.runs("managed")).isEqualTo(5);

        service.managedNoArgs();
        // This reloads the entry under the key used for methods without arguments, so the count
        // becomes 2.
        manager.refreshCacheWithDefaultKey("managed-no-args");
        assertThat(service.runs("managed-no-args")).isEqualTo(2);

        // Calls that name an unknown cache throw nothing.
        manager.invalidateCache("unknown");
        manager.refreshCache("unknown");
        manager.refreshCacheWithDefaultKey("unknown");
    }

    @Test
    void countsHitsAndMisses() throws InterruptedException {
        // the load waits at the gate, so the first call is counted before its value is ready
        Thread first = new Thread(service::metered);
        // The first call is counted as a miss while its load waits at the gate.
        first.start();
        await().atMost(Duration.ofSeconds(10)).until(() -> meterRegistry.find("cache.async.miss").tag("cacheName", "metered").counter() != null);
        // Opening the gate lets the load finish, and the call after the join is served from the
        // cache as one hit.
        service.open("metered");
        first.join();
        service.metered();
        assertThat(meterRegistry.get("cache.async.miss").tag("cacheName", "metered").counter().count()).isEqualTo(1);
        assertThat(meterRegistry.get("cache.async.hit").tag("cacheName", "metered").counter().count()).isEqualTo(1);
    }

    @Test
    void environmentChangeSwitchesCacheOff() {
        assertThat(service.live()).isEqualTo(service.live());
        // Setting the switch at runtime through EnvironmentManager turns the cache off for the
        // next call, which runs the body again.
        environmentManager.setProperty("spring.cache.async.live.enabled", "false");
        assertThat(service.live()).isEqualTo("live[]#2");
    }
}
