package ru.ralvetro.cache.async;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;

/**
 * Ставится над методом для получения данных из кеша.
 * Имя кеша задается через аннотацию: <code>@AsyncCacheable("session")</code>.
 *
 * @see KeyType
 * @see AliasFor
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface AsyncCacheable {

    /** Синоним {@link #cacheName}. **/
    @AliasFor("cacheName")
    String value() default "";

    /** Синоним {@link #value}. **/
    @AliasFor("value")
    String cacheName() default "";

    /**
     * Параметры формирования ключа.
     */
    KeyType keyType() default KeyType.ALL_ARGS;

    /**
     * Список индексов входящих параметров в метод, которые используются для формирования ключа.
     * Тип ключа {@link KeyType#KEY_ARGS}.
     *
     * @see KeyType#KEY_ARGS
     */
    int[] keyArgs() default {};

    /**
     * Использовать прогрев данных кеша.
     */
    boolean warmup() default false;

    /**
     * Имя метода прогрева кеша.
     */
    String warmupMethodName() default "";
}
