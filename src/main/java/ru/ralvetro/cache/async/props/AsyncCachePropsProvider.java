package ru.ralvetro.cache.async.props;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.context.properties.bind.BindResult;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.ConfigurationPropertyName;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;

/**
 * <b>Основная задача</b>: предоставить конфигурационные параметры асинхронного кеша,
 * которые считываются из {@link Environment} по пути {@link #CACHE_PATTERN_PROPERTIES_PATH}.
 * <p/>
 * В случае, если свойств для кеша не определено, будут возвращены значения
 * по-умолчанию(см. {@link AsyncCacheProps}).
 * <p/>
 * <b>Реализация:</b>
 * <li> Класс выступает провайдером свойств асинхронного кеша </li>
 * <li> Класс обрабатывает событие {@link EnvironmentChangeEvent}, по которому перечитывает
 * конфигурационные параметры тех уже использованных кешей, чьи свойства были изменены.
 * Соответственно класс реагирует только на обновления, но не предоставляет возможность обновить
 * значения по требованию
 * </li>
 *
 * @see #getProps(String)
 * @see #onEnvironmentChange(EnvironmentChangeEvent)
 */
@Slf4j
@RequiredArgsConstructor
public class AsyncCachePropsProvider {

  /**
   * Example: cache "users" reads its settings under spring.cache.async.users.
   */
  protected static final String CACHE_PATTERN_PROPERTIES_PATH = "spring.cache.async.%s";

  /**
   * Кеш конфигурационных параметров.
   *
   * @see #getProps(String)
   * @see #onEnvironmentChange(EnvironmentChangeEvent)
   */
  protected final Map<String, AsyncCacheProps> cachesProps = new ConcurrentHashMap<>();

  private final Environment environment;

  /**
   * Получить конфигурационные параметры для кеша с указанным именем.
   *
   * @param cacheName Уникальное имя кеша.
   *                  Используется для определения свойств кеша.
   * @return Конфигурационная параметры кеша.
   * @see AsyncCacheProps
   */
  public AsyncCacheProps getProps(String cacheName) {
    // Binds once per cache name. Later calls return the same stored instance until an environment
    // change replaces it. A null name throws NullPointerException.
    return cachesProps.computeIfAbsent(cacheName, cn -> {
      var binder = Binder.get(environment);
      return acquireProps(binder, cacheName, AsyncCacheProps::new);
    });
  }

  /**
   * Построит, свойства кеша с именем <pre>cacheName</pre>, путем считывания данных из {@link Environment}.
   * В случае, если свойств нет - будет создан объект, с помощью функции <pre>defaultPropsProvider</pre>.
   *
   * @param binder                Биндер, для считывания параметров из {@link Environment},
   * @param cacheName             Уникальное имя кеша.
   *                              Используется для определения свойств кеша.
   * @param defaultPropsProvider  Функция, которая предоставит параметры по-умолчанию
   * @return Конфигурационные параметры кеша
   */
  private AsyncCacheProps acquireProps(
      Binder binder,
      String cacheName,
      Supplier<AsyncCacheProps> defaultPropsProvider
  ) {
    var path = buildPropertyPath(cacheName);
    // When nothing is bound under the path, the supplier's value is returned instead of failing.
    // adapt() accepts a cache name in any case, e.g. "userCache".
    return Optional.of(binder.bind(ConfigurationPropertyName.adapt(path, '.'), Bindable.of(AsyncCacheProps.class)))
        .filter(BindResult::isBound)
        .map(BindResult::get)
        .orElseGet(defaultPropsProvider);
  }

  private String buildPropertyPath(String cacheName) {
    return String.format(CACHE_PATTERN_PROPERTIES_PATH, cacheName);
  }

  /**
   * <b>Основная задача</b>: обновить данные о свойствах у существующих асинхронных кешей.
   * <p/>
   * Метод вызывается, когда параметры были изменены. Перечитываются параметры только тех
   * уже известных кешей, для которых среди изменённых ключей есть их свойства.
   *
   * @param event объект событий изменения состояния {@link Environment}.
   * @see EnvironmentChangeEvent#getKeys()
   */
  @EventListener
  void onEnvironmentChange(EnvironmentChangeEvent event) {
    var changedKeys = event.getKeys();

    // With no changed keys or no cache read yet, there is nothing to refresh. Caches not yet read
    // bind from the current environment on their first getProps call.
    if (CollectionUtils.isEmpty(changedKeys) || cachesProps.isEmpty()) {
      return;
    }

    // A single binder over the current environment serves every cache in this event.
    var binder = Binder.get(environment);
    // Iterates over a fixed snapshot of names; a cache added meanwhile already binds from the
    // current environment in getProps.
    var cacheNames = List.copyOf(cachesProps.keySet());

    for (String cacheName : cacheNames) {
      var changed = checkCachePropsChanges(cacheName, changedKeys);
      if (changed) {
        // Если свойства больше не связываются, сохраняются ранее загруженные параметры.
        cachesProps.computeIfPresent(
            cacheName,
            (cName, oldProps) -> acquireProps(binder, cName, () -> oldProps)
        );
        log.debug("AsyncCacheable - properties for cache with name '{}' have been updated", cacheName);
      }
    }
  }

  /**
   * Проверим, есть ли изменения в  свойствах кеша с именем <pre>cacheName</pre>.
   *
   * @param cacheName Уникальное имя кеша.
   *                  Используется для определения свойств кеша.
   * @param changedKeys Набор изменных ключей {@link EnvironmentChangeEvent#getKeys()}
   * @return Истинно в случае, если в changedKeys существует ключ, равный пути свойств кеша
   * ({@link #CACHE_PATTERN_PROPERTIES_PATH}) или вложенный в него.
   */
  private boolean checkCachePropsChanges(String cacheName, Set<String> changedKeys) {
    var exactPath = buildPropertyPath(cacheName);
    // The trailing dot stops prefix collisions: for cache "user",
    // spring.cache.async.users.maximumSize does not match, while
    // spring.cache.async.user.maximumSize does.
    var nestedPathPrefix = exactPath + ".";

    return changedKeys.stream()
        .anyMatch(key -> StringUtils.equals(key, exactPath) || StringUtils.startsWith(key, nestedPathPrefix));
  }

}
