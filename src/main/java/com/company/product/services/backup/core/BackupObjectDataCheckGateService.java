package com.company.product.services.backup.core;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.settings.VersionComparator;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class BackupObjectDataCheckGateService {

  /**
   * How long a holder may keep the permit before a waiter gives up on it and proceeds without the
   * gate.
   */
  static final long DEFAULT_STALE_HOLDER_MS = TimeUnit.MINUTES.toMillis(5);
  static final String MIN_TRANSPORTER_VERSION = "11.3.0.109172";

  private static final long DEFAULT_POLL_MS = TimeUnit.SECONDS.toMillis(1);

  private final ConcurrentHashMap<String, Gate> gates = new ConcurrentHashMap<>();
  private final long staleHolderMs;
  private final long pollMs;
  private final LongSupplier clock;

  public BackupObjectDataCheckGateService() {
    this(DEFAULT_STALE_HOLDER_MS, DEFAULT_POLL_MS, System::currentTimeMillis);
  }

  BackupObjectDataCheckGateService(long staleHolderMs, long pollMs, LongSupplier clock) {
    this.staleHolderMs = staleHolderMs;
    this.pollMs = pollMs;
    this.clock = clock;
  }

  /**
   * A blank version counts as capable. "11.3.0" has three dot parts, so 3 is passed as the digit
   * count; a version with a build number passes 4.
   */
  public static boolean canCheckBesideBackups(String transporterVersion) {
    if (StringUtils.isBlank(transporterVersion)) {
      return true;
    }

    boolean hasBuildNumber = transporterVersion.split("\\.").length >= 4;
    int nDigits = hasBuildNumber ? 4 : 3;
    return VersionComparator.compare(transporterVersion, MIN_TRANSPORTER_VERSION, nDigits) >= 0;
  }

  /**
   * Blocks until the exclusive data check permit for this repository can be acquired.
   *
   * @return a release Runnable that MUST be invoked when the data check is done, in a try/finally;
   *     or {@code null} if the wait was abandoned or stopped and NO slot is held — the caller
   *     must NOT release in that case. Always pair acquire/release with a null-check.
   */
  Runnable enter(final BackupRepository br, final Runnable onWait) throws InterruptedException {
    return enter(br, onWait, () -> false);
  }

  public Runnable enter(
      final BackupRepository br, final Runnable onWait, final BooleanSupplier stopped)
      throws InterruptedException {
    // Keyed by repository UUID, falling back to its VID, so every caller for one repository shares
    // one gate.
    final Gate gate = this.gates.computeIfAbsent(createRepositoryKey(br), key -> new Gate());
    boolean waiting = false;
    while (!stopped.getAsBoolean()) {
      // Bounded wait instead of block-forever: re-evaluate every poll interval, so a holder that
      // hangs (and never releases) cannot pin this thread indefinitely.
      if (gate.permit.tryAcquire(this.pollMs, TimeUnit.MILLISECONDS)) {
        if (stopped.getAsBoolean()) {
          // Stopped while we were blocked on the wait: give the permit back instead of holding it.
          gate.permit.release();
          return null;
        }
        // Lets waiters measure how long the current holder has had the permit.
        gate.heldSince = this.clock.getAsLong();
        // Makes the returned token idempotent: only its first run clears the timestamp and
        // releases.
        final AtomicBoolean left = new AtomicBoolean();
        return () -> {
          if (left.compareAndSet(false, true)) {
            gate.heldSince = 0;
            // Released at most once per acquired permit; abandoned paths hold no permit, so
            // they never add a spurious second one.
            gate.permit.release();
          }
        };
      }
      // Zero means no holder, so no age is measured and the wait goes on.
      final long heldSince = gate.heldSince;
      if (heldSince != 0 && (this.clock.getAsLong() - heldSince) >= this.staleHolderMs) {
        // Holder has held the permit too long. Last resort: proceed without it; the holder still
        // releases it later through its own token.
        return null;
      }
      // onWait runs once per call, after the first poll that times out.
      if (!waiting) {
        waiting = true;
        onWait.run();
      }
    }
    // Reached only when stopped before acquiring, so nothing is held.
    return null;
  }

  private static String createRepositoryKey(BackupRepository br) {
    return StringUtils.isNotEmpty(br.getUuid()) ? br.getUuid() : InventoryTypeService.toVid(br);
  }

  private static final class Gate {

    /**
     * A single permit makes the check exclusive per repository, and fairness serves waiters in
     * arrival order.
     */
    private final Semaphore permit = new Semaphore(1, true);
    private volatile long heldSince;
  }
}
