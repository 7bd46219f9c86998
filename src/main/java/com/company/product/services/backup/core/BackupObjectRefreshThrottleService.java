/*
 * Caps concurrent refreshes per transporter. Each distinct transporter key gets a fair semaphore
 * of 30 permits, created on first use and kept in a shared concurrent map. A caller passes its
 * hosts and gets back one release Runnable per distinct key, to run once the refresh is done.
 * Hosts are deduplicated and their permits taken in sorted key order, so callers whose
 * transporters overlap take those permits in the same order. If interrupted midway, the permits
 * already taken are returned in reverse order before the exception propagates.
 */
package com.company.product.services.backup.core;

import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class BackupObjectRefreshThrottleService {

  private static final int DEFAULT_MAX_PARALLEL_REFRESHES = 30;

  @Autowired(required = false)
  @Qualifier("AlerterBackup")
  private Alerter alerter;

  /** One fair semaphore per transporter key. */
  private final ConcurrentHashMap<String, SemaphoreState> semaphoreStates =
      new ConcurrentHashMap<>();

  /**
   * Returns an empty list for null or empty input; duplicate keys yield only one release.
   */
  public List<Runnable> acquireTransporterRefreshSlots(List<TransporterHost> transporterHosts)
      throws InterruptedException {
    if (CollectionUtils.isNullOrEmpty(transporterHosts)) {
      return Collections.emptyList();
    }

    List<TransporterHost> orderedHosts = distinctTransportersInStableKeyOrder(transporterHosts);

    List<Runnable> releases = new ArrayList<>(orderedHosts.size());
    try {
      for (TransporterHost th : orderedHosts) {
        SemaphoreState semaphoreState =
            this.semaphoreStates.computeIfAbsent(
                createTransporterKey(th),
                mapKey -> new SemaphoreState(DEFAULT_MAX_PARALLEL_REFRESHES));
        semaphoreState.acquire();
        // The caller must run each Runnable exactly once after its refresh; each run returns one
        // permit.
        releases.add((Runnable) semaphoreState::release);
      }
      return releases;
    } catch (InterruptedException e) {
      // A later slot was interrupted: give back the ones we already hold,
      // so no permit leaks, then propagate.
      releaseInReverseOrder(releases);
      throw e;
    }
  }

  private List<TransporterHost> distinctTransportersInStableKeyOrder(
      List<TransporterHost> transporterHosts) {
    Map<String, TransporterHost> byKey = new TreeMap<>(); // sorted by transporter key
    for (TransporterHost th : transporterHosts) {
      // The first host seen for a key is kept; for example, two hosts with master vid "A" give one
      // entry, "Master-A".
      byKey.putIfAbsent(createTransporterKey(th), th);
    }
    return new ArrayList<>(byKey.values());
  }

  private void releaseInReverseOrder(List<Runnable> releases) {
    for (int i = releases.size() - 1; i >= 0; i--) {
      try {
        releases.get(i).run();
      } catch (Throwable t) {
        // One release failing must not leak the remaining slots.
        if (alerter != null) {
          alerter.error(t);
        }
      }
    }
  }

  /**
   * Hosts sharing a non-empty master tenant vid share one key and so one semaphore; otherwise the
   * host's own vid is the key.
   */
  private String createTransporterKey(TransporterHost transporterHost) {
    String masterVid = transporterHost.getMasterTenantVid();
    if (StringUtils.isNotEmpty(masterVid)) {
      return "Master-" + masterVid;
    }
    return InventoryTypeService.toVid(transporterHost);
  }

  private static final class SemaphoreState {
    private final Semaphore semaphore;

    private SemaphoreState(int limit) {
      // Fair mode hands out freed permits to waiting threads in arrival order.
      this.semaphore = new Semaphore(limit, true);
    }

    private void acquire() throws InterruptedException {
      this.semaphore.acquire();
    }

    private void release() {
      this.semaphore.release();
    }
  }
}
