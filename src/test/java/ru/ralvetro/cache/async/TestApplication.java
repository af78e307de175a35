package ru.ralvetro.cache.async;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Bean;

/**
 * An application as users write it: the annotation and one cached service, nothing else.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@EnableAsyncCaching
public class TestApplication {

    @Bean
    CachedService cachedService() {
        return new CachedService();
    }
}
