/*
 * Starts a Spring Boot application with async caching enabled and greets each command-line
 * argument twice through GreetingService, so each pair of printed lines shows whether the body ran
 * again.
 */
package ru.ralvetro.cache.async.example;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

import ru.ralvetro.cache.async.EnableAsyncCaching;

/**
 * Calls the cached method twice for each command-line argument and prints the results.
 */
@SpringBootApplication
@EnableAsyncCaching
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    CommandLineRunner printGreetings(GreetingService greetingService) {
        return args -> {
            for (String name : args) {
                System.out.println(greetingService.greet(name));
                // The identical second call prints the same body-run number as the line above when
                // the cache answers it.
                System.out.println(greetingService.greet(name));
            }
        };
    }
}
