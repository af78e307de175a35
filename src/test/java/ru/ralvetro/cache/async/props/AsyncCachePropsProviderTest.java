/*
 * Checks that settings for each cache bind from spring.cache.async.<cacheName> over defaults, and
 * that an environment change rebinds only the caches whose keys it names.
 */
package ru.ralvetro.cache.async.props;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.mock.env.MockEnvironment;

class AsyncCachePropsProviderTest {

    private final MockEnvironment environment = new MockEnvironment()
            .withProperty("spring.cache.async.users.maximumSize", "5")
            .withProperty("spring.cache.async.users.expire-after-time-s", "30")
            .withProperty("spring.cache.async.userCache.maximumSize", "3");
    private final AsyncCachePropsProvider provider = new AsyncCachePropsProvider(environment);

    @Test
    void bindsCacheSettingsOverDefaults() {
        AsyncCacheProps users = provider.getProps("users");
        assertThat(users.getMaximumSize()).isEqualTo(5);
        assertThat(users.getExpireAfterTimeS()).isEqualTo(30);
        // Settings that are not given keep their defaults, for example a refresh time of 600.
        assertThat(users.getRefreshAfterTimeS()).isEqualTo(600);
        // The settings for 'userCache' stay separate from those for 'users', even though one name
        // starts with the other.
        assertThat(provider.getProps("userCache").getMaximumSize()).isEqualTo(3);

        AsyncCacheProps other = provider.getProps("other");
        // A cache with no properties gets only defaults: size 1, expiry 1200, and both enabled and
        // warm-up on.
        assertThat(other.getMaximumSize()).isEqualTo(1);
        assertThat(other.getExpireAfterTimeS()).isEqualTo(1200);
        assertThat(other.isEnabled()).isTrue();
        assertThat(other.isWarmup()).isTrue();
    }

    @Test
    void environmentChangeRebindsOnlyTheCachesItNames() {
        AsyncCacheProps user = provider.getProps("user");
        provider.getProps("users");
        environment.setProperty("spring.cache.async.user.maximumSize", "9");
        environment.setProperty("spring.cache.async.users.maximumSize", "7");

        provider.onEnvironmentChange(new EnvironmentChangeEvent(Set.of("spring.cache.async.users.maximumSize")));
        assertThat(provider.getProps("users").getMaximumSize()).isEqualTo(7);
        // The event named only the 'users' key, so 'user' keeps its old object even though its
        // property changed.
        assertThat(provider.getProps("user")).isSameAs(user);

        // A changed key that is just a cache's prefix rebinds that cache.
        provider.onEnvironmentChange(new EnvironmentChangeEvent(Set.of("spring.cache.async.user")));
        assertThat(provider.getProps("user").getMaximumSize()).isEqualTo(9);
    }
}
