/*
 * Default ICT integration covering job-level runs, backup-object validation and ransomware
 * exclusion items. runIctOnJob takes an exclusive lock on the job. For site recovery jobs it hands
 * each action to the integration registered for that action's hypervisor type, and it accepts
 * backup copy and tape recovery jobs without doing anything. Failures in the try-based methods
 * reach callers wrapped in IctServiceException. The monitoring and site recovery action entry
 * points refuse with FeatureNotSupportedException.
 */
package com.company.product.services.ict.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnJobRequest;
import com.company.product.services.ict.call.RunIctOnMonitoringRequest;
import com.company.product.services.ict.call.RunIctOnRansomwareExclusionItemRequest;
import com.company.product.services.ict.call.RunIctOnSiteRecoveryActionRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.integration.operation.ApplyRansomwareExclusionItemIctChangesOperation;
import com.company.product.services.ict.integration.operation.CollectJobIctChangesOperation;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.SiteRecoveryActionService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class DefaultIctServiceIntegration implements IctServiceIntegration {

  @Autowired
  private GenericResolver gr;

  @Autowired
  @Qualifier("AlerterDiscovery")
  private Alerter alerter;

  @Autowired
  private LockService lockService;

  @Autowired
  private CollectJobIctChangesOperation collectJobIctChangesOperation;

  @Autowired
  private SiteRecoveryActionService siteRecoveryActionService;

  @Autowired
  private IntegrationLocatorService integrationLocatorService;

  @Autowired
  private ApplyRansomwareExclusionItemIctChangesOperation applyRansomwareExclusionItemIctChangesOperation;

  /**
   * One shared owner identity for every job lock taken here.
   */
  private static LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Default ICT check service");

  @Override
  public void runIctOnJob(RunIctOnJobRequest request) throws IctServiceException {
    Job job = request.getJob();
    LockResult lock = null;
    try {
      // The lock is taken before the job type is inspected, so even job types that do nothing or
      // are rejected are briefly locked.
      lock = lockService.lock(LockRequest.exclusive(job, DEFAULT_LOCK_OWNER, true, 0, 0, LockingConstants.LOCK_REASON.APPLY_ICT));
      // When the lock is held elsewhere, the run is skipped with an info alert naming the job and
      // the blocking activity. This is a normal return, not an error, and the finally block still
      // calls unlock.
      if (lock.notGranted()) {
        alerter.l7info("services.job.ict.cannot.lock", job.getName(), LockUtils.getBlockingActivity(lock, gr));
        return;
      }

      switch (job.getType()) {
        // These types are accepted and left unchanged, and the method returns normally.
        case BACKUP_COPY:
        case RECOVERY_BACKUPS_FROM_TAPE:
          //do nothing
          break;
        case SITE_RECOVERY:
          List<SiteRecoveryAction> actions = siteRecoveryActionService.getByJob(job);
          for (SiteRecoveryAction action : actions) {
            // Actions whose hypervisor type is NONE are passed over; for example, a job with three
            // actions, one of them of type NONE, triggers two hypervisor runs.
            if (CommonConstants.HvType.NONE.equals(action.getHvType())) {
              // actions without a hypervisor type are skipped
            } else {
              // Each action goes to the integration registered for its own hypervisor type, so the
              // actions of one job may be handled by different integrations. Each run is
              // synchronous and passes on the job's reason.
              IctServiceIntegration ictServiceIntegration = integrationLocatorService.getIntegrations(IctServiceIntegration.class).get(action.getHvType());
              RunIctOnSiteRecoveryActionRequest runIctRequest = new RunIctOnSiteRecoveryActionRequest(action, request.getReason(), false);
              ictServiceIntegration.runIctOnSiteRecoveryAction(runIctRequest);
            }
          }

          break;
        default:
          // Any other job type is rejected; because this is inside the try, the exception reaches
          // the caller wrapped in IctServiceException.
          throw new FeatureNotSupportedException();
      }
    } catch (Throwable t) {
      throw new IctServiceException(t);
    } finally {
      // Runs on every exit path, including the early return when the lock was not granted.
      lockService.unlock(lock);
    }
  }

  @Override
  public void runIctOnSiteRecoveryAction(RunIctOnSiteRecoveryActionRequest request) throws IctServiceException {
    // Site recovery actions are not run here; runIctOnJob routes them to the integration for their
    // hypervisor type instead.
    throw new FeatureNotSupportedException("ICT for non-hypervisor site recovery actions is not implemented");
  }

  @Override
  public RunIctOnSourceObjectResponse validateSourceObject(RunIctOnSourceObjectRequest request) throws IctServiceException {
    try {
      String sourceVid = request.getSourceObject().getSourceVid();
      TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(sourceVid);
      // Only vids whose type is a backup object are checked; any other type raises
      // FeatureNotSupportedException, which the catch below wraps.
      if (!InventoryUtils.is(typeInfo, ResourceConstants.TYPE.BACKUP_OBJECT)) {
        throw new FeatureNotSupportedException();
      }

      return collectJobIctChangesOperation.checkSourceObjectForIct(request);
    } catch (Throwable t) {
      throw new IctServiceException(t);
    }
  }

  @Override
  public boolean isReplicationFromBackupJobTypeSupported() {
    // This integration reports that replication from backup jobs is unsupported.
    return false;
  }

  @Override
  public void runIctOnMonitoring(RunIctOnMonitoringRequest request) throws IctServiceException {
    // Thrown directly, not wrapped, and it replaces the interface's empty default.
    throw new FeatureNotSupportedException("Feature not supported");
  }

  @Override
  public void runIctOnRansomwareExclusionItems(RunIctOnRansomwareExclusionItemRequest request) throws IctServiceException {
    try {
      // The whole pass is delegated to the operation for the request's hypervisor type; the
      // request's reason and async flag are not read here.
      applyRansomwareExclusionItemIctChangesOperation.run(request.getHvType());
    } catch (Throwable t) {
      throw new IctServiceException(t);
    }
  }


}
