package ru.ralvetro.cache.async.props;

import lombok.Data;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

/**
 * Общие конфигурационные значения для поведения асинхронного кеша.
 * <p/>
 * Свойства задаются по пути spring.cache.async.
 *
 * @see #enabled
 * @see #warmup
 */
@Data
@Setter
@Accessors(chain = true)
@Validated
@ConfigurationProperties(AsyncCacheableProps.CONFIGURATION_PROPERTIES_PATH)
public class AsyncCacheableProps {

  /**
   * Per-cache settings sit beneath this same prefix as spring.cache.async.<cacheName>, next to the
   * global enabled and warmup flags.
   */
  static final String CONFIGURATION_PROPERTIES_PATH = "spring.cache.async";

  /**
   * Глобально можно выключить или включить работу асинхронного кеша
   */
  private boolean enabled = true;

  /**
   * Возможность выключить heat up при старте приложения
   */
  private boolean warmup = true;

}
