package com.company.product.services.ict.call;

import com.company.product.services.event.core.model.AbstractEvent;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The verdict of a source object check: whether and how the object runs, whether a failed run
 * may be retried, flags about what the check found, and the changes (alarms) to apply to the job.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RunIctOnSourceObjectResponse {

  /**
   * How the object runs; a later constant outweighs an earlier one.
   */
  public enum RUN {
    NEUTRAL,
    FORCE_INITIAL,
    SKIP,
    FAIL
  }

  /**
   * Whether a failed run may be retried; a later constant outweighs an earlier one.
   */
  public enum RETRY {
    NEUTRAL,
    PROHIBITED
  }

  public enum FLAG {
    SOURCE_VOLATILE_PRESENT,
    SOURCE_ITEM_INVALID,
    SOURCE_ITEM_DOES_NOT_EXIST
  }

  private RUN run = RUN.NEUTRAL;
  private RETRY retry = RETRY.NEUTRAL;
  private final Set<FLAG> flags = EnumSet.noneOf(FLAG.class);
  private final List<AbstractEvent> modifications = new ArrayList<>();

  public boolean shouldRetry() {
    return retry != RETRY.PROHIBITED;
  }

  public boolean hasFlag(FLAG flag) {
    return flags.contains(flag);
  }

  public RunIctOnSourceObjectResponse addToFlags(FLAG flag) {
    flags.add(flag);
    return this;
  }

  /**
   * Adds a change that the check found; it is applied to the job after the check.
   */
  public RunIctOnSourceObjectResponse addToModification(AbstractEvent modification) {
    modifications.add(modification);
    return this;
  }
}
