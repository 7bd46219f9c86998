package com.company.product.services.event.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.dto.DeferredAlarmDelivery;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.dto.EventMetadata;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.core.operations.ExportEventsOperation;
import com.company.product.services.event.core.operations.GenerateSampleEventsOperation;
import com.company.product.services.event.digest.EventDigestService;
import com.company.product.services.event.rendering.util.EventRenderingUtils;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.jobExecution.model.JobExecutionSummary;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.notification.message.core.MessageNotificationService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.instrumentation.RunOneAtATime;
import com.company.product.utils.Utils;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Service("EventService")
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
public class EventService extends AbstractEventService<EventConstants.SOURCE> {
  /**
   * Each batch gets its own transaction. For example, 250 ids run as 100, 100 and 50.
   */
  private static final int DISMISS_BATCH_SIZE = 100;

  @Autowired
  private EventDigestService eventDigestService;

  @Autowired
  private MessageNotificationService messageNotificationService;

  @Autowired
  private EventMaintenanceService eventMaintenanceService;

  @Autowired
  private JobService jobService;

  @Autowired
  private GenerateSampleEventsOperation generateSampleEventsOperation;

  @Autowired
  private ExportEventsOperation exportEventsOperation;

  @Override
  protected void sendExternalNotification(@N Event event, BasicEvent eventObject, EventJobInfo jobInfo) {
    // Exceptions are logged, not thrown, so a failed notification never reaches the caller.
    try {
      if(event == null) {
        return;
      }

      String title = event.getTitle();
      String description = event.getDescription();

      if(title != null && !title.isEmpty()) {
        title = EventRenderingUtils.renderEventText(title, eventObject, true);
      }

      if(description != null && !description.isEmpty()) {
        description = EventRenderingUtils.renderEventText(description, eventObject, true);
      }

      // EMPTY is compared by identity. Only a real job reference adds the job prefix to the title.
      if(jobInfo != null && jobInfo != EventJobInfo.EMPTY) {
        Job job = gr.get(Job.class, jobInfo.getJobId());

        // The job may have been deleted since the event. The title then uses the variant without a
        // job name.
        if(job == null) {
          title = Lang.get("services.event.job.event.title2", title);
        } else {
          title = Lang.get("services.event.job.event.title1", job.getName(), title);
        }
      }

      messageNotificationService.queueNotification(title, description, null, null, false);
    } catch(Exception e) {
      alerter.error(e);
      alerter.l7error("services.event.cannot.notify", Utils.getDescription(e));
    }
  }

  @Override
  protected HasTypeId resolveType(Identifiable item) {
    return InventoryTypeService.getTypeInfoFromInstance(item);
  }

  @Override
  protected Long getCurrentUserId() {
    return BasicAccountInfo.createCurrent().getUserId();
  }

  @Override
  protected boolean isNotificationAllowed(PlatformEventConstants.SEVERITY severity) {
    return false;
  }

  @Override
  protected boolean isSaveAllowed(Event event) {
    // The set is read into a local once, because the volatile field may be replaced between the
    // emptiness check and contains(). A null or empty set allows every event.
    Set<String> skippedEvents = eventMaintenanceService.getSkippedEvents();
    return skippedEvents == null || skippedEvents.isEmpty() || !skippedEvents.contains(event.getName());
  }

  @Override
  protected void onEventSaved(final Event event, EventMetadata metadata) {
    EventJobInfo jobInfo = getJobInfo();
    eventDigestService.onEventSaved(event, metadata, jobInfo);
    // jobInfo may be null, in which case no token is passed and nothing is recorded.
    recordRetriedAlarm(event, metadata, jobInfo == null ? null : jobInfo.getDeferredAlarmDelivery());
  }

  private void recordRetriedAlarm(final Event event, EventMetadata metadata, final DeferredAlarmDelivery.Token token) {
    // Only acts when a deferred delivery token exists, its handle asks for retried alarms to be
    // dismissed, and the event qualifies.
    if(token != null && token.getHandle().isDismissRetried() && isAutoDismissible(event, metadata)) {
      final long eventId = event.getId();

      final Runnable record = () -> {
        try {
          if(token.getHandle().recordAlarm(token, eventId)) {
            dismissRetriedAlarms(Collections.singletonList(eventId));
          }
        } catch(Throwable t) {
          // Throwable is caught so that a failure here, possibly running after commit, is only
          // logged and never reaches the caller.
          alerter.error(t);
        }
      };

      // Inside a transaction the alarm is recorded only after commit, so it never refers to an
      // event that was rolled back. Outside a transaction it is recorded immediately.
      if(TransactionSynchronizationManager.isSynchronizationActive()) {
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
          @Override
          public void afterCommit() {
            record.run();
          }
        });
      } else {
        record.run();
      }
    }
  }

  /**
   * Only non-unique WARNING or ERROR alarms that are dismissible and not yet dismissed qualify.
   * Boolean.TRUE.equals treats a null flag as false.
   */
  private static boolean isAutoDismissible(Event event, EventMetadata metadata) {
    return metadata != null
        && !metadata.isUnique()
        && event.getType() == PlatformEventConstants.TYPE.ALARM
        && (event.getSeverity() == PlatformEventConstants.SEVERITY.WARNING || event.getSeverity() == PlatformEventConstants.SEVERITY.ERROR)
        && Boolean.TRUE.equals(event.getDismissible())
        && !Boolean.TRUE.equals(event.getDismissed());
  }

  public void dismissRetriedAlarms(List<Long> eventIds) throws EventServiceException {
    // A null or empty list is a no-op.
    if(eventIds == null || eventIds.isEmpty()) {
      return;
    }

    try {
      //Dismiss in batches, each in its own new transaction
      for(int from = 0; from < eventIds.size(); from += DISMISS_BATCH_SIZE) {
        // subList gives a view of the caller's list, so the list must not change while this runs.
        final List<Long> batch = eventIds.subList(from, Math.min(from + DISMISS_BATCH_SIZE, eventIds.size()));
        // clearAlarms and forgetDismissed share one transaction per batch. If a later batch fails,
        // earlier batches stay committed, and the failure is rethrown as EventServiceException.
        gr.writeInNew(() -> {
          eventDao.clearAlarms(batch);
          eventDigestService.forgetDismissed(batch);
        });
      }
    } catch(Throwable t) {
      throw new EventServiceException(t);
    }
  }

  @Override public void registerDeferredAlarmDelivery(DeferredAlarmDelivery handle) {
    eventDigestService.registerDeferredDigest(handle);
  }

  @Override public void unregisterDeferredAlarmDelivery(DeferredAlarmDelivery handle) {
    eventDigestService.unregisterDeferredDigest(handle);
  }

  @Override public void supersedeDeferredAlarms(long stepId) throws EventServiceException {
    eventDigestService.supersedeDeferredDigest(stepId);
  }

  @Override public void releaseDeferredAlarms(long stepId) throws EventServiceException {
    eventDigestService.releaseDeferredDigest(stepId);
  }

  @Override
  //IMPORTANT: No transaction
  @Transactional(propagation=Propagation.NOT_SUPPORTED)
  public int removeOlderThan(DateTime killAllBefore) throws EventServiceException {
    return eventDigestService.removeEventsOlderThan(killAllBefore);
  }

  public void removeAll() throws EventServiceException {
    alerter.l7info("services.event.remove.all");

    eventDigestService.removeAllEvents();

    alerter.l7info("services.event.remove.all.done");
  }

  public String getJobScheduleNameByEvent(final Event event) throws EventServiceException {
    try {
      // A schedule name stored on the event wins. Otherwise it is looked up through the job
      // execution.
      String scheduleName = event.getJobScheduleName();

      if(scheduleName != null) {
        return scheduleName;
      }

      if(event.getJobExecutionId() != null) {
        scheduleName = gr.readAndReturn(new ExecuteAndReturnClosure() {
          @Override
          public <T> T execute() throws Exception {
            JobExecution jobExecution = gr.get(JobExecution.class, event.getJobExecutionId());

            // The execution may be gone. The result is then null, as it is when the event has no
            // execution id.
            if(jobExecution == null) {
              return null;
            }

            JobExecutionSummary jobExecutionSummary = jobExecution.getSummary();
            return (T)jobExecutionSummary.getScheduleName();
          }
        });
      }

      return scheduleName;
    } catch(Throwable t) {
      throw new EventServiceException(t);
    }
  }

  public Long getJobExecutionId(Long jobId) {
    try {
      return jobService.getCurrentJobExecutionId(jobId);
    } catch(Throwable t) {
      alerter.error(t);
      return null;
    }
  }

  public void createSampleEvents() throws EventServiceException {
    generateSampleEventsOperation.run();
  }

  @RunOneAtATime(reason=LockingConstants.LOCK_REASON.CREATE)
  public void exportEventsTo(File file) throws EventServiceException {
    exportEventsOperation.run(file);
  }
}
