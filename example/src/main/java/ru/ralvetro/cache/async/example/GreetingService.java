package ru.ralvetro.cache.async.example;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Service;

import ru.ralvetro.cache.async.AsyncCacheable;

@Service
public class GreetingService {

    private final AtomicInteger runs = new AtomicInteger();

    /** The body runs once per name; the second call is answered from the cache "greetings". */
    @AsyncCacheable("greetings")
    public String greet(String name) {
        return "hello " + name + " (body run " + runs.incrementAndGet() + ")";
    }
}
