/*
 * Runs one auto-update pass over remote transporters, each paired with a tenant id. run switches
 * the auto-update state under LOCK and registers a stoppable operation. It then sorts the hosts
 * into those that can and cannot be upgraded, raises alarms for the second group and upgrades the
 * first group in waves, one new thread per host. The worker threads share a context holding a
 * running counter, a progress counter and a synchronized success list, and each wave's latch holds
 * back the next wave. The finally block always unregisters the operation and, when an execution
 * record or a state set by this run exists, records the outcome with the success count.
 */
package com.company.product.services.autoupdate.core.operation;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.autoupdate.core.AutoUpdateServiceException;
import com.company.product.services.autoupdate.core.dto.AutoUpdateState;
import com.company.product.services.autoupdate.core.event.EventError240;
import com.company.product.services.autoupdate.core.event.EventError373;
import com.company.product.services.autoupdate.core.event.UpdateRemoteTransportersFinishedEvent;
import com.company.product.services.autoupdate.core.event.UpdateRemoteTransportersStoppedEvent;
import com.company.product.services.autoupdate.core.operations.AutoUpdateOperation;
import com.company.product.services.autoupdate.execution.AutoUpdateExecutionService;
import com.company.product.services.autoupdate.execution.model.AutoUpdateExecution;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants.SOURCE;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.TransporterVersionService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest.UPGRADE_MODE;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.transporter.transporterHost.model.TransporterHost.TYPE;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

// @formatter:off
/**
 * Upgrades the given remote transporters and raises alarms for those that cannot be upgraded.
 * Proxy transporters are upgraded first, then the remaining ones.
 * At most {@link UpdateRemoteTransportersOperation#SAME_TIME_UPGRADE_TRANSPORTERS_MAX} upgrades run at the same time;
 * the queue is checked every {@link UpdateRemoteTransportersOperation#CHECK_QUEUE_TASK_FREQUENCY} ms.
 * An upgrade is considered successful once the remote transporter is accessible again, checked up to
 * {@link UpdateRemoteTransportersOperation#WAIT_REMOTE_TRANSPORTER_UPGRADING_RETRIES} times.
 */
// @formatter:on
@Component
public class UpdateRemoteTransportersOperation extends AbstractOperation {

  @Autowired
  private TransporterService transporterService;
  @Autowired
  protected IntegrationLocatorService integrationLocatorService;
  @Autowired
  private AutoUpdateExecutionService autoUpdateExecutionService;

  /**
   * Once this many upgrade threads are running, the submitting loop polls runningCount every
   * CHECK_QUEUE_TASK_FREQUENCY ms until a slot frees.
   */
  private static final int SAME_TIME_UPGRADE_TRANSPORTERS_MAX = 20;
  private static final int CHECK_QUEUE_TASK_FREQUENCY = 5 * 1000; // 5 sec
  private static final int WAIT_REMOTE_TRANSPORTER_UPGRADING = 15 * 1000; // 15 sec
  /**
   * Serves as the attempt count while another refresh holds the lock, and as the check budget
   * while waiting for accessibility; with 15 s waits each loop can sleep up to 19 × 15 s = 285 s.
   */
  private static final int WAIT_REMOTE_TRANSPORTER_UPGRADING_RETRIES = 20;
  /**
   * Sleep used between retries in upgradeAndWait; it starts at WAIT_REMOTE_TRANSPORTER_UPGRADING.
   */
  private long upgradeWaitMillis = WAIT_REMOTE_TRANSPORTER_UPGRADING;

  /**
   * State shared by every upgrade thread of one run, across both waves.
   */
  private static class TransporterAutoUpdateContext {
    /**
     * Integer share of 100 per host: 3 hosts give 33 and reach 1 + 99 = 100, while 7 hosts give 14
     * and stop at 1 + 98 = 99; above 100 hosts the share is 0.
     */
    final int progressPerItem;
    final ProgressListener pl;
    final AtomicInteger runningCount = new AtomicInteger(0);
    /**
     * Starts at 1 so the first report is nonzero; threads add progressPerItem and reports are
     * clamped to 100.
     */
    final AtomicInteger progress = new AtomicInteger(1); // 1..100
    /**
     * Captured on the thread that builds the context, because worker threads start without it and
     * must set it again.
     */
    final String masterTid = MultitenancyInfoService.getTenantIdentifier();
    final List<TransporterHost> successfulList;

    public TransporterAutoUpdateContext(int progressPerItem, List<TransporterHost> successfulList, ProgressListener pl) {
      this.progressPerItem = progressPerItem;
      this.successfulList = successfulList;
      this.pl = pl;
    }
  }

  /**
   * Each entry's value is the tenant id under which that host's alarms are raised and, in
   * multitenancy mode, its upgrade runs. Any Throwable from the main block is reported and kept as
   * failureReason, which selects COMPLETED with a FAILED execution.
   */
  public void run(final Collection<Entry<TransporterHost, String /* tid */>> transporterHosts) throws AutoUpdateServiceException {
    String failureReason = null;
    Operation operation = null;
    AutoUpdateExecution execution = null;
    int transporterCount = transporterHosts.size();
    // Synchronized because several upgrade threads add to it at the same time.
    List<TransporterHost> successfulList = Collections.synchronizedList(new ArrayList<>());
    // Replaced by a snapshot of successfulList after the upgrades return, and taken again in
    // finally on failure.
    List<TransporterHost> completed = Collections.emptyList();
    DateTime now = DatetimeUtils.getCurrentDatetime();
    // Lets the finally block reset the state without an execution record only when this run
    // changed it.
    boolean stateUpdated = false;
    try {
      ProgressListener pl = getProgressListener();
      operation = new AutoUpdateOperation(Lang.get("autoupdate.operation.update.remote.transporters.name"), pl);
      // The validity check and the switch to UPDATING_REMOTE_TRANSPORTERS are done under the same
      // lock, so another caller holding LOCK cannot slip in between them.
      synchronized (LOCK) {
        ensureValidStateForCreate();
        autoUpdateService.updateState(AutoUpdateState.STATE.UPDATING_REMOTE_TRANSPORTERS, null, pl);
        stateUpdated = true;
      }
      operationService.registerUnique(AUTO_UPDATE_VID, operation);

      execution = autoUpdateExecutionService.getLastExecution();
      List<Entry<TransporterHost, String>> cannotBeUpgraded = new ArrayList<>();
      List<Entry<TransporterHost, String>> canBeUpgraded = new ArrayList<>();
      // A VMAGENT host without API upgrade support goes to cannotBeUpgraded; a host with
      // auto-update disabled also goes there but raises no alarm.
      transporterHosts.forEach(ent -> {
        if (!canBeUpgraded(ent.getKey())) {
          cannotBeUpgraded.add(ent);
        } else {
          canBeUpgraded.add(ent);
        }
      });

      processNonUpgradableTransporters(cannotBeUpgraded, pl);
      // Returns once each wave's latch is released, or early after a stop, in which case threads
      // may still be adding to successfulList.
      processUpgradableTransporters(canBeUpgraded, pl, successfulList);

      // Copied while holding the list's lock so adds from threads still running after a stop
      // cannot interleave with the copy.
      synchronized (successfulList) {
        completed = new ArrayList<>(successfulList);
      }
      if (operation.isStopped()) {
        alerter.eventInfo(SOURCE.AUTO_UPDATE, new UpdateRemoteTransportersStoppedEvent(completed, operation.getDurationSeconds()));
      } else {
        // Set explicitly because the per-host integer shares can sum to less than 100.
        pl.report(100);
        Thread.sleep(1000);
        alerter.eventInfo(SOURCE.AUTO_UPDATE,
            new UpdateRemoteTransportersFinishedEvent(completed, transporterHosts.size(), operation.getDurationSeconds()));
      }
    } catch (Throwable t) {
      alerter.error(t);
      failureReason = Utils.getDescription(t);
    } finally {
      operationService.unregister(operation);
      // The try block may have ended before its own snapshot, so the success count is taken again
      // here.
      if (failureReason != null || operation == null) {
        synchronized (successfulList) {
          completed = new ArrayList<>(successfulList);
        }
      }
      AutoUpdateState.STATE state;
      AutoUpdateExecution.STATE executionState;
      // Failure or no operation gives COMPLETED/FAILED, a stopped operation gives ABSENT/STOPPED,
      // and anything else gives COMPLETED/SUCCEEDED.
      if (failureReason != null || operation == null) {
        state = AutoUpdateState.STATE.COMPLETED;
        executionState = AutoUpdateExecution.STATE.FAILED;
      } else if (operation.isStopped()) {
        state = AutoUpdateState.STATE.ABSENT;
        executionState = AutoUpdateExecution.STATE.STOPPED;
      } else {
        state = AutoUpdateState.STATE.COMPLETED;
        executionState = AutoUpdateExecution.STATE.SUCCEEDED;
      }
      // Errors while recording the outcome are only reported, so nothing thrown here leaves the
      // finally block.
      try {
        // Without a last execution, no execution record is finished, but a state set by this run
        // is still finished.
        if (execution != null) {
          autoUpdateExecutionService.finishExecution(execution, executionState, now, failureReason, completed.size(), transporterCount);
          autoUpdateService.updateState(state, failureReason, null, execution.getId(), completed.size(), transporterCount);
        } else if (stateUpdated) {
          autoUpdateService.updateState(state, failureReason, (ProgressListener) null);
        }
      } catch (Throwable t) {
        alerter.error(t);
      }
    }
  }

  /**
   * Raises one alarm per host under that host's tenant id; hosts with auto-update disabled are
   * skipped without an event.
   */
  private void processNonUpgradableTransporters(List<Entry<TransporterHost, String>> transporterHosts, ProgressListener pl) {
    for (Entry<TransporterHost, String> entry : transporterHosts) {
      TransporterHost th = entry.getKey();
      RuntimeInfo runtimeInfo = th.getRuntimeInfo();
      AbstractEvent alarm;
      if (th.isAutoUpdateDisabled()) {
        // no event is needed for transporters with auto-update disabled
        continue;
      } else if (runtimeInfo == null || TransporterVersionService.supportsUpgradeViaApi(th)) {
        // Error 373 with no reason covers missing runtime info or a missing password; only a host
        // with runtime info and a password gets error 240.
        alarm = new EventError373(th, (Integer) null);
      } else if (StringUtils.isEmpty(runtimeInfo.getPassword())) {
        // no password available
        alarm = new EventError373(th, (Integer) null);
      } else {
        alarm = new EventError240(th);
      }
      new RunAsClosure() {

        @Override
        public <T> T execute() {
          alerter.alarmError(SOURCE.AUTO_UPDATE, alarm);
          return null;
        }
      }.runAsNoException(entry.getValue());
    }
  }

  /**
   * A stop seen between waves skips every remaining wave.
   */
  private void processUpgradableTransporters(Collection<Entry<TransporterHost, String /* tid */>> transporterHosts, ProgressListener pl,
      List<TransporterHost> successfulList) throws InterruptedException {

    int count = transporterHosts.size();

    // The early return also keeps 100 / count below from dividing by zero.
    if (count == 0) {
      return; // guard condition
    }
    TransporterAutoUpdateContext context = new TransporterAutoUpdateContext(100 / count, successfulList, pl);
    pl.report(context.progress.get());

    for (List<Entry<TransporterHost, String>> wave : toUpgradeWaves(transporterHosts)) {
      if (pl.isStopped()) {
        break;
      }

      runUpgradeWave(wave, context);

    }
  }

  /**
   * partitioningBy always yields both keys, so neither get returns null, and empty groups are
   * dropped. For example, [A proxy, B, C] becomes [[A], [B, C]]; with no proxies it becomes [[B,
   * C]]. A null proxy flag counts as non-proxy.
   */
  static List<List<Entry<TransporterHost, String>>> toUpgradeWaves(Collection<Entry<TransporterHost, String>> transporterHosts) {
    Map<Boolean, List<Entry<TransporterHost, String>>> byProxy = transporterHosts.stream()
        .collect(Collectors.partitioningBy(it -> Boolean.TRUE.equals(it.getKey().getIsProxyTransporter())));
    return Stream.of(byProxy.get(true), byProxy.get(false)).filter(wave -> !wave.isEmpty()).collect(Collectors.toList());
  }

  private void runUpgradeWave(List<Entry<TransporterHost, String /* tid */>> wave, TransporterAutoUpdateContext context)
      throws InterruptedException {
    ProgressListener pl = context.pl;
    // One count per host; each upgrade thread counts down in its finally block whether it
    // succeeded or failed.
    CountDownLatch latch = new CountDownLatch(wave.size());
    for (Entry<TransporterHost, String> pair : wave) {
      if (pl.isStopped()) {
        break;
      }

      TransporterHost th = pair.getKey();
      String targetTid = pair.getValue();

      runUpgrade(th, targetTid, context, latch);

      // The count is read after the thread starts: starting the 20th host while none has finished
      // makes the loop wait before the 21st starts.
      int runningCountCurrent = context.runningCount.get();

      while (!pl.isStopped() && runningCountCurrent >= SAME_TIME_UPGRADE_TRANSPORTERS_MAX) {
        alerter.l7info("autoupdate.update.remote.transporter.waiting.in.queue", runningCountCurrent);
        Thread.sleep(CHECK_QUEUE_TASK_FREQUENCY);
        runningCountCurrent = context.runningCount.get();
      }
    }
    // After a stop, entries never started leave the latch uncounted, so waiting is skipped and
    // running threads finish on their own.
    if (!pl.isStopped()) {
      latch.await();
    }
  }

  private void runUpgrade(TransporterHost th, String targetTid, TransporterAutoUpdateContext context, CountDownLatch latch) {
    // Incremented before the thread starts, so the caller's cap check sees it at once.
    context.runningCount.incrementAndGet();

    Runnable upgradeTask = () -> {
      // tid from parent thread is lost in child thread, so set it again
      MultitenancyInfoService.setTenantIdentifier(context.masterTid);
      boolean success;
      try {
        alerter.l7info("autoupdate.update.remote.transporter.start", th.getName());
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
          // In multitenancy mode the upgrade runs as the host's tenant, and the Boolean result is
          // unboxed from runAs.
          success = (boolean) new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
              return (T) Boolean.valueOf(upgradeAndWait(th, context.pl));
            }
          }.runAs(targetTid);
        } else {
          success = upgradeAndWait(th, context.pl);
        }
        if (success) {
          context.successfulList.add(th);
        }
      } catch (Throwable t) {
        // Any failure, including one from runAs, raises error 373 with the failure's description,
        // and the host is not counted as successful.
        alerter.error(t);
        String reason = Utils.getDescription(t);
        alerter.alarmError(SOURCE.AUTO_UPDATE, new EventError373(th, reason));
      } finally {
        alerter.l7info("autoupdate.update.remote.transporter.end", th.getName());
        // Done on every path so the wave's await and the queue cap never wait on a finished
        // thread.
        context.runningCount.decrementAndGet();
        latch.countDown();
        // With 3 hosts the reports go 34, 67, 100 in completion order.
        int value = context.progress.addAndGet(context.progressPerItem);
        context.pl.report(Math.min(value, 100));
      }
    };

    // Concurrency is bounded only by the cap loop in runUpgradeWave.
    new Thread(upgradeTask).start();
  }

  private boolean canBeUpgraded(TransporterHost th) {
    // True when auto-update is enabled and the host is neither GENERIC nor VMAGENT, or is one of
    // those and supports the API upgrade.
    return !th.isAutoUpdateDisabled() && (!(TYPE.GENERIC.equals(th.getType()) || TYPE.VMAGENT.equals(th.getType()))
        || TransporterVersionService.supportsUpgradeViaApi(th));
  }

  /**
   * First retries the discover until no other refresh blocks it, then polls the reattached host
   * until it is accessible. It returns false without an alarm on a stop, and false with error 373
   * when either phase runs out of retries.
   */
  private boolean upgradeAndWait(TransporterHost th, ProgressListener pl) throws TransporterServiceException, InterruptedException {
    boolean ran = false;
    int attempt = 0;
    while (!ran && attempt < WAIT_REMOTE_TRANSPORTER_UPGRADING_RETRIES) {
      // Sleeps only between attempts, checking for a stop first so a stopped operation skips the
      // wait.
      if (attempt > 0) {
        if (pl.isStopped()) {
          return false; // fail safe
        }
        Thread.sleep(upgradeWaitMillis);
      }
      if (pl.isStopped()) {
        return false; // fail safe
      }
      // False means another refresh caused the discover to be skipped, so the attempt is repeated.
      ran = upgradeTransporter(th);
      if (ran) {
        break;
      }
      attempt++;
    }
    if (!ran) {
      if (pl.isStopped()) {
        return false; // fail safe
      }
      alerter.alarmError(SOURCE.AUTO_UPDATE, new EventError373(th, Lang.toKey("autoupdate.update.remote.transporter.refresh.locked")));
      // still have auto-update capable transporters to upgrade without this blocking transporter
      return false;
    }
    // Accessibility is read from the object reattach returns, fetched again after each wait.
    TransporterHost localTh = gr.reattach(th);
    int retries = WAIT_REMOTE_TRANSPORTER_UPGRADING_RETRIES;
    // wait until the transporter is accessible again
    while (!localTh.isAccessible() && --retries > 0) {
      if (pl.isStopped()) {
        return false; // fail safe
      }
      Thread.sleep(upgradeWaitMillis);
      localTh = gr.reattach(th);
    }
    if (!localTh.isAccessible()) {
      if (pl.isStopped()) {
        return false; // fail safe
      }
      alerter.alarmError(SOURCE.AUTO_UPDATE, new EventError373(th, Lang.toKey("autoupdate.update.remote.transporter.inaccessible")));
      // still have auto-update capable transporters to upgrade without this blocking transporter
      return false;
    }
    return true;
  }

  private boolean upgradeTransporter(TransporterHost th) throws TransporterServiceException {
    // Synchronous forced discover in MUST_UPGRADE_OUTDATED mode, set to skip on lock failure, with
    // dependents and tenant dependents marked as discovered by the caller.
    DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest().setTransporterHost(th)
        .setUpgradeMode(UPGRADE_MODE.MUST_UPGRADE_OUTDATED).setForceUpgrade(true).setDependentsDiscoveredByCaller(true)
        .setTenantDependentsDiscoveredByCaller(true);
    discoverRequest.setAsync(false).setSkipOnLockFail(true);
    transporterService.discover(discoverRequest);

    // result of the discover op needed by the caller
    return !discoverRequest.isSkippedByOtherRefresh();
  }
}
