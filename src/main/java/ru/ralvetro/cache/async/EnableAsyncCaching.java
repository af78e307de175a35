package ru.ralvetro.cache.async;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

import ru.ralvetro.cache.async.config.BeansConfiguration;

/**
 * Включает асинхронное кеширование методов, аннотированных {@link AsyncCacheable},
 * подключая конфигурацию {@link BeansConfiguration}.
 *
 * @see AsyncCacheable
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Import(BeansConfiguration.class)
public @interface EnableAsyncCaching {
}
