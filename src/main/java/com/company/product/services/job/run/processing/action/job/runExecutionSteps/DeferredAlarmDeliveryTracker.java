package com.company.product.services.job.run.processing.action.job.runExecutionSteps;

import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.dto.DeferredAlarmDelivery;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Alarm-delivery deferral for the job-run loop: opens a {@link DeferredAlarmDelivery} frame around a job-object execution step,
 * rotates it per retry attempt, releases the deferred alarms when the step is closed and then dismisses the alarms of the retried
 * attempts. Failures are logged via the provided {@link Alerter}.
 */
final class DeferredAlarmDeliveryTracker {
 /**
  * Message key for deferral failures. Its arguments are the failing phase ("open", "supersede",
  * "rotate", "release") and a description.
  */
 private static final String FAILED = "services.jobrunner.deferred.alarm.delivery.failed";
 private static final String DISMISS_FAILED = "services.jobrunner.retried.alarms.dismiss.failed";

 private final Alerter alerter;
 private final EventService eventService;

 DeferredAlarmDeliveryTracker(final Alerter alerter, final EventService eventService) {
  this.alerter = alerter;
  this.eventService = eventService;
 }

 /**
  * Opens the deferral frame for the step being created, registers it (only when deferral is on) and returns the {@link EventJobInfo}
  * to scope the action with. Any failure returns {@code parentJobInfo} unchanged.
  */
 EventJobInfo open(final JoRunnerInfo runnerInfo, final EventJobInfo parentJobInfo, final long stepId, final boolean deferDelivery,
                   final boolean dismissRetried) {
  // Without runner info there is nowhere to keep the handle, so the action runs under the parent
  // scope with no deferral.
  if (runnerInfo == null)
   return parentJobInfo;
  try {
   final DeferredAlarmDelivery handle = new DeferredAlarmDelivery(stepId, MultitenancyInfoService.getTenantIdentifierEvenIfEmpty(),
                                                                  deferDelivery, dismissRetried);
   final EventJobInfo frame = parentJobInfo.withDeferredAlarmDelivery(handle.token());
   // The handle keeps the exact frame instance so that rotateFrame can check by identity that the
   // alerter still runs under it.
   handle.setFrame(frame);
   // With deferral off, the handle is still kept on the runner, so supersede marks and
   // retried-alarm dismissal keep working. Only the event-service registration is skipped.
   if (deferDelivery)
    eventService.registerDeferredAlarmDelivery(handle);
   // The runner gets the handle only after everything above has succeeded. After a failed open,
   // the other methods find no handle and do nothing.
   runnerInfo.setDeferredAlarmDelivery(handle);
   return frame; //the action runs under the deferral frame
  } catch (final Throwable t) {
   alerter.l7warn(FAILED, new Object[]{"open", Utils.getDescription(t)});
   return parentJobInfo; //deferral off for this step, the step itself still runs
  }
 }

 /** Marks a supersede for the next retry attempt. */
 void armSupersede(final JoRunnerInfo runnerInfo) {
  final DeferredAlarmDelivery handle = runnerInfo == null ? null : runnerInfo.getDeferredAlarmDelivery();
  if (handle != null)
   handle.setSupersedePending(true);
 }

 /** Clears a pending supersede mark. */
 void clearSupersede(final JoRunnerInfo runnerInfo) {
  final DeferredAlarmDelivery handle = runnerInfo == null ? null : runnerInfo.getDeferredAlarmDelivery();
  if (handle != null)
   handle.setSupersedePending(false);
 }

 /**
  * When a supersede is pending: rotates the frame so the new attempt's alarms carry the next attempt token and then, with deferral
  * on, supersedes the step's deferred alarms.
  */
 void admitAttempt(final JoRunnerInfo runnerInfo) {
  final DeferredAlarmDelivery handle = runnerInfo == null ? null : runnerInfo.getDeferredAlarmDelivery();
  if (handle == null || !handle.isSupersedePending())
   return;
  // The mark is cleared before rotating, so a failed rotation is not attempted again on the next
  // admit.
  handle.setSupersedePending(false);
  // A degraded handle never rotates again. nextAttempt() is called only when the handle is not
  // degraded.
  if (handle.isDegraded() || !rotateFrame(handle, handle.nextAttempt()))
   return;
  if (handle.isDeferDelivery()) {
   try {
    eventService.supersedeDeferredAlarms(handle.getStepId());
   } catch (final Throwable t) {
    alerter.l7warn(FAILED, new Object[]{"supersede", Utils.getDescription(t)});
   }
  }
 }

 private boolean rotateFrame(final DeferredAlarmDelivery handle, final DeferredAlarmDelivery.Token token) {
  final EventJobInfo current = alerter.getJobInfo();
  // This is an identity check. If another job info was installed since the last open or rotation,
  // the handle degrades permanently, and that also blocks retried-alarm dismissal.
  if (current == null || current != handle.getFrame()) {
   handle.degrade();
   alerter.l7warn(FAILED, new Object[]{"rotate", String.valueOf(current)});
   return false;
  }
  final EventJobInfo next = current.withDeferredAlarmDelivery(token);
  alerter.resetJobInfo();
  alerter.setJobInfo(next);
  // The handle's frame is updated only after the alerter has switched, so it matches what the next
  // rotation will compare against.
  handle.setFrame(next);
  return true;
 }

 /**
  * Closes the step's frame, releases the deferred alarms (when deferral is on) and then dismisses the retried alarms.
  *
  * @param stepSucceeded lazily evaluated step-success probe
  */
 void close(final JoRunnerInfo runnerInfo, final Callable<Boolean> stepSucceeded) {
  final DeferredAlarmDelivery handle = runnerInfo == null ? null : runnerInfo.getDeferredAlarmDelivery();
  if (handle == null)
   return;
  try {
   handle.close();
   if (handle.isDeferDelivery()) {
    eventService.unregisterDeferredAlarmDelivery(handle); //unregister BEFORE draining
    runnerInfo.setDeferredAlarmDelivery(null);
    eventService.releaseDeferredAlarms(handle.getStepId());
   } else
    runnerInfo.setDeferredAlarmDelivery(null);
  } catch (final Throwable t) {
   alerter.l7warn(FAILED, new Object[]{"release", Utils.getDescription(t)});
  }
  // This runs outside the try, so retried alarms are still dismissed even when closing or
  // releasing failed.
  dismissRetried(handle, stepSucceeded);
 }

 private void dismissRetried(final DeferredAlarmDelivery handle, final Callable<Boolean> stepSucceeded) {
  if (!handle.isDismissRetried())
   return;
  try {
   // All three conditions must hold. The probe is called only after at least one retry on a
   // non-degraded handle. A null or FALSE result counts as not succeeded, and an exception goes to
   // the catch.
   final boolean ok = handle.hasRetried() && !handle.isDegraded() && Boolean.TRUE.equals(stepSucceeded.call());
   final List<Long> ids = handle.finish(ok);
   if (handle.isOverflow())
    alerter.l7warn(DISMISS_FAILED, new Object[]{"too many alarms"});
   // dismissRetriedAlarms is called whatever ok was, with the ids that finish returned.
   eventService.dismissRetriedAlarms(ids);
  } catch (final Throwable t) {
   // The handle is finished with false on any failure, including a throwing probe.
   handle.finish(false);
   alerter.l7warn(DISMISS_FAILED, new Object[]{Utils.getDescription(t)});
  }
 }
}
