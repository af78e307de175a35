/*
 * Per-cache settings whose field defaults apply when nothing is bound; chained setters return this
 * object.
 */
package ru.ralvetro.cache.async.props;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.springframework.validation.annotation.Validated;

@Data
@Setter
@Accessors(chain = true)
@Validated
public class AsyncCacheProps {

  @NotNull
  @Positive
  private Long maximumSize = 1L;

  /**
   * The refresh default is 600 seconds and the expiry default is 1200; both must be non-null and
   * above zero.
   */
  @NotNull
  @Positive
  private Long refreshAfterTimeS = TimeUnit.SECONDS.convert(Duration.ofMinutes(10));

  @NotNull
  @Positive
  private Long expireAfterTimeS = TimeUnit.SECONDS.convert(Duration.ofMinutes(20));

  private boolean enabled = true;

  private boolean warmup = true;
}
