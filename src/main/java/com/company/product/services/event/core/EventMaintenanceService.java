package com.company.product.services.event.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.core.model.EventSupportData;
import com.company.product.services.event.core.operations.CollectEventSupportDataOperation;
import com.company.product.services.event.core.operations.KillExpiredEventsOperation;
import com.company.product.services.event.digest.CreateDigestEmailOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class EventMaintenanceService implements TenantLifecycleAware {
  @Autowired
  private TaskExecutorService taskExecutorService;

  @Autowired
  private CreateDigestEmailOperation createDigestEmailOperation;

  @Autowired
  private CollectEventSupportDataOperation collectEventSupportDataOperation;

  @Autowired
  private KillExpiredEventsOperation killExpiredEventsOperation;

  @Autowired
  private EventService eventService;

  @Autowired
  @Qualifier("SettingsService")
  private SettingsService settingsService;

  @Autowired
  @Qualifier("AlerterMain")
  private Alerter alerter;

  /**
   * This class only ever replaces the whole reference and never changes a set in place. Volatile
   * makes each new set visible to readers on other threads without locking. Null means nothing is
   * skipped.
   */
  @Getter
  private volatile Set<String> skippedEvents;

  @Override
  public void tenantEnable(TenantLifecycleRequest request) throws Exception {
    // Runs only on the master tenant's startup, so later enable requests neither add the listeners
    // again nor reread the setting. Subscribing before the first read lets a change made in
    // between still reach onSettingChanged.
    if(request.isStartup() && request.isMasterTenant()) {
      eventService.addListenersForInstance(this);
      initializeSkippedEvents();
    }

    if(request.isMasterTenant()) {
      final String name = Lang.get("service.event.task.name");
      // Expired events are purged every 6 hours under the master system account. The schedule is
      // silent.
      taskExecutorService.queueUnique(name, 
                                      BasicAccountInfo.createMasterSystem(),
                                      Schedule.createPeriodical(UUID.randomUUID(), 
                                                                name,
                                                                ScheduleConstants.EveryType.HOUR,
                                                                6,
                                                                null).beSilent(),
                                      factory -> killExpiredEventsOperation.run());
    }

    if(request.isMasterTenant()) {
      final String digestEmailTaskName = Lang.get("services.event.task.create.digest.emails");
      // Digest e-mails are built every 20 seconds, so this operation runs often and should stay
      // cheap.
      taskExecutorService.queueUnique(digestEmailTaskName,
                                      BasicAccountInfo.createMasterSystem(),
                                      Schedule.createPeriodical(UUID.randomUUID(),
                                                                digestEmailTaskName,
                                                                ScheduleConstants.EveryType.SECOND,
                                                                20,
                                                                null).beSilent(),
                                      factory -> createDigestEmailOperation.run());
    }
  }

  @EventListener
  private void onSettingChanged(SettingChangedEvent event) {
    // The key must match the one read in initializeSkippedEvents. Only the master tenant applies
    // it, which matches where the set is first loaded.
    if("system.event.skip.creating.event.list".equals(event.getName()) && MultitenancyInfoService.isMasterTenant()) {
      String value = event.getNewValue();
      applySkippedEvents(value);
    }
  }

  private void initializeSkippedEvents() {
    try {
      String value = settingsService.getValue("system.event.skip.creating.event.list");
      applySkippedEvents(value);
    } catch(Exception e) {
      alerter.error(e);
    }
  }

  private void applySkippedEvents(String value) {
    // Names may be split by any run of whitespace, ';' or ','. For example, "a; b,c  d" gives {a,
    // b, c, d}. A leading separator adds an empty entry. Null or "" clears the set.
    skippedEvents = value == null || value.isEmpty() ? null : new HashSet(Arrays.asList(value.split("[\\s;,]+")));
  }

  public EventSupportData collectSupportData() throws EventServiceException {
    return collectEventSupportDataOperation.run();
  }
}
