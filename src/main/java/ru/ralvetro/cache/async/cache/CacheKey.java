package ru.ralvetro.cache.async.cache;

import java.util.Arrays;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Обертка над списком аргументов/значений по которым формируется кеш.
 * Сравнение происходит так же по этим аргументам.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Getter
public class CacheKey {

    /**
     * Kept only to run the load; equals and hashCode ignore it.
     */
    private final Object[] callArguments;
    private final Object[] keyArguments;

    static CacheKey of(Object[] callArguments, Object... keyArguments) {
        return new CacheKey(callArguments, keyArguments);
    }

    static CacheKey of() {
        // Both arrays are null; such keys are equal only to other keys whose keyArguments are
        // null.
        return new CacheKey(null, null);
    }

    @Override
    public int hashCode() {
        // Hashes the elements of keyArguments deeply, as equals compares them; a null array hashes to 0.
        return Arrays.deepHashCode(keyArguments);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        CacheKey cacheKey = (CacheKey) o;
        return Objects.deepEquals(this.keyArguments, cacheKey.keyArguments);
    }

    @Override
    public String toString() {
        return "CacheKey{" + "arguments=" + Arrays.toString(keyArguments) + '}';
    }
}
