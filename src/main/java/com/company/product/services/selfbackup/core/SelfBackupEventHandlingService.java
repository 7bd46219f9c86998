package com.company.product.services.selfbackup.core;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.core.event.OnboardBackupRepositoryCreatedEvent;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.selfbackup.core.model.SelfBackupOptions;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.util.ScheduleUtils;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Configuration side of the product's backup of itself. When the master tenant is enabled and no
 * options exist yet, the default options are stored: all repositories as targets, daily at 02:00
 * in the system time zone, {@value #DEFAULT_RETENTION} backups kept. When the onboard repository
 * is created it becomes a target.
 */
@Service
public class SelfBackupEventHandlingService implements TenantLifecycleAware {

  static final int DEFAULT_RETENTION = 5;

  @Autowired private SelfBackupService selfBackupService;

  @Autowired private GenericResolver gr;

  @Autowired
  @Qualifier("AlerterSelfBackup")
  private Alerter alerter;

  @Override
  public void tenantEnable(TenantLifecycleRequest request) throws Exception {
    if (!request.isMasterTenant()) {
      return;
    }

    gr.write(
        () -> {
          if (selfBackupService.getSelfBackupOptions() != null) {
            return;
          }
          SelfBackupOptions options =
              new SelfBackupOptions()
                  .setAllRepositories(true)
                  .setSchedule(ScheduleUtils.toDailyScheduleString(selfBackupService.getDefaultSchedule()))
                  .setRetention(DEFAULT_RETENTION)
                  .setIncludeFileIndexingData(false)
                  .setUpdated(DatetimeUtils.getCurrentDatetime());
          gr.save(options);
          alerter.l7info("selfbackup.settings.defaults.created", options.getSchedule(), DEFAULT_RETENTION);
        });
  }

  @EventListener
  private void onOnboardRepositoryCreated(OnboardBackupRepositoryCreatedEvent event) {
    if (!MultitenancyInfoService.isMasterTenant() || event.getLParam() == null) {
      return;
    }
    new RunAsClosure() {
      @Override
      public <T> T execute() throws Exception {
        BackupRepository br = gr.get(BackupRepository.class, event.getLParam());
        if (br != null) {
          selfBackupService.addMapping(br);
        }
        return null;
      }
    }.runAsMasterSystemNoException();
  }
}
