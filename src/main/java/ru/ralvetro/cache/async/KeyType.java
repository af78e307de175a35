package ru.ralvetro.cache.async;

/**
 * Список возможных типов ключа кеша:
 * <ul>
 *     <li>ALL_ARGS - ключ по всем аргументам метода;</li>
 *     <li>KEY_ARGS - ключ по аргументам метода с указанными индексами;</li>
 *     <li>METHOD_NAME - ключ по имени метода</li>
 * </ul>
 */
public enum KeyType {
    /**
     * METHOD_NAME keys ignore argument values, so all calls to one method share one entry.
     */
    ALL_ARGS, KEY_ARGS, METHOD_NAME
}
