package ru.ralvetro.cache.async.cache;

import java.util.ArrayList;
import java.util.function.Supplier;

import org.apache.commons.lang3.ArrayUtils;
import org.aspectj.lang.ProceedingJoinPoint;

import ru.ralvetro.cache.async.AsyncCacheable;
import ru.ralvetro.cache.async.KeyType;

/**
 * Формирует ключ используемый для обеспечения кеширования
 * для каждого вызова как через методы аннотации,
 * так и через ручное указание аргументов.
 */
public class CacheKeyProvider {

    protected static final CacheKey DEFAULT_KEY = CacheKey.of();
    /**
     * A sentinel object rather than null, so a null argument at a valid index still counts as
     * present.
     */
    protected static final Object NOT_PRESENT_ARGUMENT_PLACEHOLDER = new Object();

    /**
     * Предоставляет ключ для работы с кешем по умолчанию.
     * Используется это значение, в случае когда метод не имеет аргументов.
     *
     * @return {@link CacheKey} - значение с пустым набором аргументом.
     */
    public static CacheKey defaultCacheKey() {
        return DEFAULT_KEY;
    }

    /**
     * Формирует ключ для кеша, по аннотации метода с которым была проведена точка соединения.
     *
     * @param cacheName {@link String} - имя кеша;
     * @param annotation {@link AsyncCacheable} - аннотация метода;
     * @param joinPoint {@link ProceedingJoinPoint} - точка соединения;
     * @return {@link CacheKey} - ключ для доступа к значению кеша.
     */
    public CacheKey buildKey(String cacheName, AsyncCacheable annotation, ProceedingJoinPoint joinPoint) {
        KeyType keyType = annotation.keyType();
        Object[] callArgs = joinPoint.getArgs();

        return switch (keyType) {
            // Every no-argument call shares DEFAULT_KEY. Otherwise the same array serves as both
            // call and key arguments.
            case ALL_ARGS -> callArgs.length == 0 ? DEFAULT_KEY : buildKey(callArgs);
            case KEY_ARGS -> {
                int[] keyArgsIndexes = annotation.keyArgs();
                Object[] keyArgs = buildKeyArgs(cacheName, callArgs, keyArgsIndexes);
                // Example: keyArgs = {1} on the call (a, b, c) gives the key [b], while the load
                // still receives (a, b, c).
                yield buildKey(callArgs, keyArgs);
            }
            case METHOD_NAME -> {
                String methodName = joinPoint.getSignature().getName();
                // The method name is the only key element, so the arguments of whichever call
                // triggers the load decide the cached value.
                yield buildKey(callArgs, methodName);
            }
        };
    }

    /**
     * Формирует ключ на основе переданных аргументов.
     * В этом случае, они будут использоваться и в вызове метода и в формировании ключа.
     *
     * @param args {@link Object}{@code []} - набор данных для формирования ключа.
     * @return {@link CacheKey} - ключ для кеширования.
     */
    public CacheKey buildKey(Object... args) {
        // The same array is used for the call and for equality, so mutating it later changes the
        // key.
        return CacheKey.of(args, args);
    }

    /**
     * Формирует ключ используя отдельно промежуточный набор аргументов для вызова метода
     * и набор аргументов для формирования ключа.
     *
     * @param callArgs {@link Object}{@code []} - набор данных для вызова метода;
     * @param keyArgs {@link Object}{@code []} - набор данных для формирования ключа.
     * @return {@link CacheKey} - ключ для кеширования.
     */
    public CacheKey buildKey(Object[] callArgs, Object... keyArgs) {
        return CacheKey.of(callArgs, keyArgs);
    }

    /**
     * Формирует ключ на основе набора переданных аргументов, а также списка по которому из этого набора
     * будут извлечены аргументы.
     *
     * @param callArgs {@link Object}{@code []} - набор данных для вызова метода;
     * @param keyArgsIndexes {@code int[]} - список индексов по которым будет сформирован ключ.
     * @return {@link CacheKey} - ключ для кеширования.
     */
    public CacheKey buildKey(Object[] callArgs, int[] keyArgsIndexes) {
        // Manual variant; the error message carries no cache name.
        Object[] keyArgs = buildKeyArgs(callArgs, keyArgsIndexes,
                () -> new IllegalArgumentException("Некорректная попытка формирования ключа кеширования по индексам:\n" +
                        "Среди переданных аргументов нет нужных для формирования ключа элементов.\n")
        );
        return CacheKey.of(callArgs, keyArgs);
    }

    /**
     * Формирует набор аргументов для основного ключа (на основе которого формируется ключ кеша)
     * из переданного набора аргументов.
     * Извлекаются значения из общего набора используя список индексов,
     * а в отсутствии хотя бы одного, будет выброшено исключение.
     *
     * @param args {@link Object}{@code []} - набор аргументов метода;
     * @param keyArgsIndexes {@code int[]} - список индексов по которым будет сформирован ключ.
     * @param exceptionProvider {@link Supplier}{@code <RuntimeException>} - поставщик исключения,
     * которое будет выброшено в случае отсутствия данных обозначенных в списке индексов.
     * @return {@link Object}{@code []} - набор аргументов для основного ключа (на основе которого формируется
     * ключ кеша).
     * @throws RuntimeException - при пустом списке индексов, списке индексов длиннее набора аргументов
     * или при отсутствии данных в основном наборе аргументов по индексу.
     */
    public Object[] buildKeyArgs(Object[] args, int[] keyArgsIndexes, Supplier<RuntimeException> exceptionProvider) {
        // Needs 1..args.length indexes. Duplicates are allowed: {0, 0} on two arguments gives [a,
        // a]. A list longer than the arguments is rejected even if every index is valid.
        if (keyArgsIndexes.length > 0 && keyArgsIndexes.length <= args.length) {
            var keyArgsList = new ArrayList<>(keyArgsIndexes.length);
            for (int keyArgIndex : keyArgsIndexes) {
                // A negative or out-of-range index returns the sentinel, and the loop stops at the
                // first one.
                Object keyArg = ArrayUtils.get(args, keyArgIndex, NOT_PRESENT_ARGUMENT_PLACEHOLDER);
                if (keyArg == NOT_PRESENT_ARGUMENT_PLACEHOLDER) {
                    break;
                } else keyArgsList.add(keyArg);
            }
            // Any missing index leaves the list short, so control falls through to the exception.
            if (keyArgsList.size() == keyArgsIndexes.length)
                return keyArgsList.toArray();
        }

        throw exceptionProvider.get();
    }

    private Object[] buildKeyArgs(String cacheName, Object[] args, int[] keyArgsIndexes) {
        return buildKeyArgs(args, keyArgsIndexes, () -> {
            // The supplier throws instead of returning, so this IllegalArgumentException
            // propagates from the supplier call.
            throw new IllegalArgumentException(String.format(
                    """
                            @AsyncCacheable - '%s': некорректно сконфигурирован ключ кеширования.
                            Тип 'KeyType.KEY_ARGS' требует задать корректные индексы аргументов метода в поле 'keyArgs'.
                            """,
                    cacheName
            ));
        });
    }
}
