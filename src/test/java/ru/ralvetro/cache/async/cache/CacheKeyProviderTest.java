/*
 * Checks the index rules CacheKeyProvider enforces and how the keys it builds compare.
 */
package ru.ralvetro.cache.async.cache;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalArgumentException;

import org.junit.jupiter.api.Test;

class CacheKeyProviderTest {

    private final CacheKeyProvider provider = new CacheKeyProvider();

    @Test
    void indexesMustNameArgumentsOfTheCall() {
        Object[] args = {"a", null};
        // Rejected cases are no indexes, more indexes than arguments ({0, 1, 0} against two
        // arguments), a negative index and indexes past the last argument.
        for (int[] indexes : new int[][]{{}, {0, 1, 0}, {-1}, {2}, {0, 2}}) {
            assertThatIllegalArgumentException().isThrownBy(() -> provider.buildKey(args, indexes));
        }
        // a null argument at a valid index is present; duplicates are allowed
        assertThat(provider.buildKey(args, new int[]{1, 1}).getKeyArguments()).containsExactly(null, null);
    }

    @Test
    void keysAreEqualOnKeyArgumentsOnly() {
        CacheKey key = provider.buildKey(new Object[]{"x", "b"}, new int[]{1});
        // Giving the key values directly builds a key equal to selecting index 1 from a call,
        // because the call arguments are kept but play no part in equality.
        CacheKey sameKeyOtherCall = provider.buildKey(new Object[]{"y", "b"}, (Object) "b");
        assertThat(key).isEqualTo(sameKeyOtherCall).hasSameHashCodeAs(sameKeyOtherCall);
        assertThat(key).isNotEqualTo(provider.buildKey(new Object[]{"x", "c"}, new int[]{1}));
        assertThat(sameKeyOtherCall.getCallArguments()).containsExactly("y", "b");
        // an array argument is compared, and hashed, by its contents
        assertThat(provider.buildKey((Object) new int[]{1})).hasSameHashCodeAs(provider.buildKey((Object) new int[]{1}));
    }
}
