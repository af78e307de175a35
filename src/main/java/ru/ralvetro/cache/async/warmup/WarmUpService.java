/*
 * Warms up AsyncCacheable caches by invoking the annotated methods concurrently on an executor.
 * warmUpOnStartUp checks the global enabled and warmup flags, turns each WarmUpBeanMetaData into a
 * TryRunnable through prepareWarmUpCacheMethod, submits every task, and blocks until all of them
 * finish. A method with no parameters is called directly. Any other method needs a named warm-up
 * method, which is found by reflection among the public methods first and then among the class's
 * own declared methods.
 */
package ru.ralvetro.cache.async.warmup;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Role;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

import ru.ralvetro.cache.async.AsyncCacheable;
import ru.ralvetro.cache.async.executor.ExecutorProvider;
import ru.ralvetro.cache.async.props.AsyncCacheableProps;
import ru.ralvetro.cache.async.util.AsyncCacheableUtils;
import ru.ralvetro.cache.async.util.TryRunnable;

@Slf4j
@Role(BeanDefinition.ROLE_INFRASTRUCTURE)
@RequiredArgsConstructor
public class WarmUpService {

    /**
     * Context key passed to buildExecutor for the warm-up run.
     */
    private static final String WARMUP_CONTEXT_KEY = "warmup";

    @Qualifier(ExecutorProvider.DEFAULT_EXECUTOR_PROVIDER_BEAN_NAME)
    private final ExecutorProvider executorProvider;

    @Lazy
    private final AsyncCacheableProps asyncCacheableProps;

    /**
     * Runs on the calling thread until all tasks finish, and a null or empty list only logs. For
     * example, enabled=true with warmup=false returns before any executor is built.
     */
    public void warmUpOnStartUp(List<WarmUpBeanMetaData> warmUpRequiredAsyncCacheDataList) {
        if (!asyncCacheableProps.isEnabled()) {
            log.info("AsyncCacheable: global flag 'enabled' = 'false' -> warm-up is skipped");
            return;
        }

        if (!asyncCacheableProps.isWarmup()) {
            log.info("AsyncCacheable: global flag 'warmup' = 'false' -> warm-up is skipped");
            return;
        }

        if (CollectionUtils.isNotEmpty(warmUpRequiredAsyncCacheDataList)) {
            log.info("AsyncCacheable - Warming up is starting...");
            // The executor may be shared with the caches (WrappedExecutorProvider), so it is not
            // shut down here.
            var executor = executorProvider.buildExecutor(WARMUP_CONTEXT_KEY);

            // Each element is prepared and then submitted in turn. If a warm-up method is
            // missing, the exception comes after earlier tasks are already running.
            CompletableFuture<?>[] futures = warmUpRequiredAsyncCacheDataList.stream()
                    .map(this::prepareWarmUpCacheMethod)
                    .map(runnable -> CompletableFuture.runAsync(runnable, executor))
                    .toArray(CompletableFuture[]::new);

            // allOf completes only after every task has completed, so join waits for all of them
            // and then rethrows as a CompletionException if any task threw.
            CompletableFuture.allOf(futures).join();

            log.info("AsyncCacheable - Warming up is finished");
        } else {
            log.info("AsyncCacheable - no caches for warmup");
        }
    }

    private TryRunnable prepareWarmUpCacheMethod(WarmUpBeanMetaData warmUpBeanMetaData) {
        Object bean = warmUpBeanMetaData.bean();
        Method cacheableMethod = warmUpBeanMetaData.cacheableMethod();
        int paramsCount = cacheableMethod.getParameterCount();
        // With no parameters, the cacheable method itself is called once on the bean.
        if (paramsCount == 0) {
            return () -> cacheableMethod.invoke(bean);
        } else {
            Method warmUpMethod = lookForWarmUpMethod(warmUpBeanMetaData);
            // The warm-up method is invoked on the bean with the bean itself as its only argument,
            // so it must take exactly one parameter that the bean's type can be assigned to.
            return () -> warmUpMethod.invoke(bean, bean);
        }
    }

    private Method lookForWarmUpMethod(WarmUpBeanMetaData warmUpBeanMetaData) {
        // getUserClass strips a CGLIB-generated subclass so that the search sees the user-declared
        // class.
        Class<?> userClass = ClassUtils.getUserClass(warmUpBeanMetaData.bean().getClass());
        AsyncCacheable annotation = warmUpBeanMetaData.annotation();
        var warmupMethodName = annotation.warmupMethodName();
        // The name is resolved before the search, so an annotation with neither cacheName nor
        // value throws here even when the warm-up method exists.
        var cacheName = AsyncCacheableUtils.getCacheName(annotation);
        // public methods (including inherited) first, then the class's own non-public ones
        return lookForPublicWarmUpMethod(userClass, warmupMethodName)
                .or(() -> lookForDeclaredWarmUpMethod(userClass, warmupMethodName))
                .orElseThrow(() -> new IllegalArgumentException(String.format("@AsyncCacheable - '%s': 'warmupMethodName' должен быть задан и указывать на существующий метод",
                        cacheName)));
    }

    private Optional<Method> lookForPublicWarmUpMethod(Class<?> userClass, String warmupMethodName) {
        // getMethods includes inherited public methods. Only names are compared, so with overloads
        // findAny may return any of the same-named methods.
        return Arrays.stream(userClass.getMethods())
                .filter(method -> Objects.equals(warmupMethodName, method.getName()))
                .findAny();
    }

    private Optional<Method> lookForDeclaredWarmUpMethod(Class<?> userClass, String warmupMethodName) {
        // getDeclaredMethods adds this class's non-public methods but none inherited from
        // superclasses.
        return Arrays.stream(userClass.getDeclaredMethods())
                .filter(method -> Objects.equals(warmupMethodName, method.getName()))
                .findAny()
                .map(method -> {
                    // Without this, invoking a private or package-private method would throw
                    // IllegalAccessException.
                    ReflectionUtils.makeAccessible(method);
                    return method;
                });
    }

}
