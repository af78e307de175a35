/*
 * A test bean whose cached methods all go through run, which records the calling thread and
 * increments a counter for each cache name, so tests can tell a cache answer (same count) from a
 * run of the body. Semaphores keyed by cache name start with no permits. refresh and metered block
 * on theirs until a test calls open, which lets a test hold a load in flight. warmUpArgs and
 * warmUpPublic receive the instance to call as self and load warmArgs and warmPublic with 'w'; one
 * of them is private and the other public.
 */
package ru.ralvetro.cache.async;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each method counts how often its body runs and returns its cache name, arguments and that count.
 */
public class CachedService {

    /**
     * Each counter is created on the first run of a cache name. The maps are concurrent because
     * bodies run on loader threads.
     */
    private final Map<String, AtomicInteger> runs = new ConcurrentHashMap<>();
    private final Map<String, Semaphore> gates = new ConcurrentHashMap<>();
    /**
     * The field is volatile because loader threads write it and the test thread reads it.
     */
    private volatile String lastThread;

    private String run(String name, Object... args) {
        lastThread = Thread.currentThread().getName();
        // For example, the first all("a", 1) returns "all[a, 1]#1".
        return name + Arrays.toString(args) + "#" + runs.computeIfAbsent(name, k -> new AtomicInteger()).incrementAndGet();
    }

    /** Lets one more load of a gated method through. */
    public void open(String name) {
        gate(name).release();
    }

    private Semaphore gate(String name) {
        // A new gate has zero permits, so the first acquire blocks until open is called.
        return gates.computeIfAbsent(name, k -> new Semaphore(0));
    }

    public int runs(String name) {
        // An unknown name reads 0 and creates no entry.
        return runs.getOrDefault(name, new AtomicInteger()).get();
    }

    public String lastThread() {
        return lastThread;
    }

    @AsyncCacheable("all")
    public String all(String a, int b) {
        return run("all", a, b);
    }

    @AsyncCacheable("no-args")
    public String noArgs() {
        return run("no-args");
    }

    @AsyncCacheable(value = "key-args", keyType = KeyType.KEY_ARGS, keyArgs = 1)
    public String keyArgs(String a, String b) {
        return run("key-args", a, b);
    }

    @AsyncCacheable(value = "no-key-args", keyType = KeyType.KEY_ARGS)
    public String noKeyArgs(String a) {
        return run("no-key-args", a);
    }

    @AsyncCacheable(value = "bad-key-args", keyType = KeyType.KEY_ARGS, keyArgs = 1)
    public String badKeyArgs(String a) {
        return run("bad-key-args", a);
    }

    @AsyncCacheable(value = "by-name", keyType = KeyType.METHOD_NAME)
    public String byName(String a) {
        return run("by-name", a);
    }

    @AsyncCacheable(cacheName = "aliased")
    public String aliased() {
        return run("aliased");
    }

    @AsyncCacheable
    public String unnamed() {
        return run("unnamed");
    }

    @AsyncCacheable("off")
    public String off() {
        return run("off");
    }

    @AsyncCacheable("refresh")
    public String refresh() {
        // Each load uses up one permit, so every reload needs another open.
        gate("refresh").acquireUninterruptibly();
        return run("refresh");
    }

    @AsyncCacheable("live")
    public String live() {
        return run("live");
    }

    @AsyncCacheable("managed")
    public String managed(String a) {
        return run("managed", a);
    }

    @AsyncCacheable("managed-no-args")
    public String managedNoArgs() {
        return run("managed-no-args");
    }

    @AsyncCacheable("metered")
    public String metered() {
        gate("metered").acquireUninterruptibly();
        return run("metered");
    }

    @AsyncCacheable(value = "warm", warmup = true)
    public String warm() {
        return run("warm");
    }

    @AsyncCacheable(value = "warm-off", warmup = true)
    public String warmOff() {
        return run("warm-off");
    }

    @AsyncCacheable(value = "warm-args", warmup = true, warmupMethodName = "warmUpArgs")
    public String warmArgs(String a) {
        return run("warm-args", a);
    }

    @AsyncCacheable(value = "warm-public", warmup = true, warmupMethodName = "warmUpPublic")
    public String warmPublic(String a) {
        return run("warm-public", a);
    }

    /**
     * The warm-up method is private and receives the cached bean as self, calling through it.
     */
    private void warmUpArgs(CachedService self) {
        self.warmArgs("w");
    }

    public void warmUpPublic(CachedService self) {
        self.warmPublic("w");
    }
}
