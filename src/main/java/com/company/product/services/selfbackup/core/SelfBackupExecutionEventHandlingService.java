package com.company.product.services.selfbackup.core;

import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.selfbackup.core.call.StopBackupSystemRequest;
import com.company.product.services.selfbackup.core.dto.SelfBackupState;
import com.company.product.services.selfbackup.core.operation.ReloadBackupSystemScheduleOperation;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Execution side of the product's backup of itself. Once the master tenant is enabled, the
 * scheduled backup is set up from the stored options; when the master tenant is disabled, the
 * schedule is removed and a backup still running is stopped, waiting up to
 * {@value #STOP_WAIT_SECONDS} seconds for it to end.
 */
@Service
public class SelfBackupExecutionEventHandlingService implements TenantLifecycleAware {

  static final int STOP_WAIT_SECONDS = 60;

  @Autowired private SelfBackupService selfBackupService;

  @Autowired private ReloadBackupSystemScheduleOperation reloadBackupSystemScheduleOperation;

  @Autowired
  @Qualifier("AlerterSelfBackup")
  private Alerter alerter;

  @Override
  public void tenantAfterEnable(TenantLifecycleRequest request) {
    if (!request.isMasterTenant()) {
      return;
    }
    try {
      // A state left over from a run before the restart is not shown as the current one
      selfBackupService.dismissState();
      reloadBackupSystemScheduleOperation.run(selfBackupService.getSelfBackupOptions());
    } catch (Throwable t) {
      alerter.error(t);
    }
  }

  @Override
  public void tenantDisable(TenantLifecycleRequest request) throws Exception {
    if (!request.isMasterTenant()) {
      return;
    }
    reloadBackupSystemScheduleOperation.run(null);

    SelfBackupState state = selfBackupService.getStateCopy();
    if (state.getState() == SelfBackupState.STATE.RUNNING && state.getMode() == SelfBackupState.MODE.BACKUP) {
      StopBackupSystemRequest stopRequest = new StopBackupSystemRequest().setSecondsToWait(STOP_WAIT_SECONDS);
      stopRequest.setAsync(false);
      try {
        selfBackupService.stopBackupSystem(stopRequest);
      } catch (SelfBackupServiceException e) {
        alerter.error(e);
      }
    }
  }
}
