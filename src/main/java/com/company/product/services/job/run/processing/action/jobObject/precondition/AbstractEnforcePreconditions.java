/*
 * Shared precondition checks for job-object actions. The ICT step either reuses a response already
 * held by the storage-snapshot info or asks IctService for one. It records the response on the run
 * context and can queue a discovery-item refresh for sources found invalid or missing. Source
 * checks first confirm the repository is ready for the selected savepoint, then confirm it is
 * attached. Attachment checks interrupt any interruptible space reclaim first, and failures become
 * non-retryable responses whose reason key separates out-of-space from detached or inconsistent
 * repositories.
 */
package com.company.product.services.job.run.processing.action.jobObject.precondition;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.InterruptSpaceReclaimRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.exception.RepositoryNotReadyException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.closure.ExecuteClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.StorageSnapshotVmInfo;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.preConditions.JobRunPreConditionsService;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.volatiles.VolatileObjectService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractEnforcePreconditions extends AbstractJobObjectAction implements SupportsMainJoRun {
   @Autowired
   protected SavepointService savepointService;
   @Autowired
   protected JobService jobService;
   @Autowired
   protected IctService ictService;
   @Autowired
   protected VolatileObjectService volatileObjectService;
   @Autowired
   @Qualifier("SettingsService")
   protected SettingsService settingsService;
   @Autowired
   protected BackupService backupService;
   @Autowired
   protected JobRunPreConditionsService jobRunPreConditionsService;

   /**
    * Returns the ICT response whatever its outcome; callers decide whether to fail or skip. Only
    * when the response flags the source as invalid or missing, the item is DiscoveryItemAware and
    * the auto-remove setting is on does it add the discovery item's vid to the parent run
    * context's post-run diToUpdate collection.
    */
   protected RunIctOnSourceObjectResponse runIctOnJobObject(SourceObject sourceObject, Job job, Identifiable sourceItem, JobObjectRunContext jobObjectRunContext) throws IctServiceException {
      RunIctOnSourceObjectResponse response;
      StorageSnapshotVmInfo storageSnapshotVmInfo = this.getStorageSnapshotVmInfo(jobObjectRunContext);
      if (storageSnapshotVmInfo != null) {
         response = storageSnapshotVmInfo.getIctOnSourceObject();
      } else {
         // The job is passed as the source object's parent, and the subclass hook
         // ignoreParentEntityStateDuringIct (false by default) decides whether the parent entity's
         // state is ignored.
         RunIctOnSourceObjectRequest runIctOnSourceObjectRequest = (new RunIctOnSourceObjectRequest()).setReason(IctService.REASON.JOB_RUN).setSourceObject(sourceObject).setSourceObjectParent(job).setIgnoreParentEntityStateDuringIct(this.ignoreParentEntityStateDuringIct()).setActivity(this.activity);
         response = this.ictService.runIctOnSourceObject(runIctOnSourceObjectRequest);
      }

      // The state is recorded before the flags are examined, so it is stored even if refresh
      // planning later fails.
      jobObjectRunContext.addActionState(new IctJobObjectState(response));
      if ((response.hasFlag(RunIctOnSourceObjectResponse.FLAG.SOURCE_ITEM_INVALID) || response.hasFlag(RunIctOnSourceObjectResponse.FLAG.SOURCE_ITEM_DOES_NOT_EXIST)) && sourceItem instanceof DiscoveryItemAware) {
         try {
            // Defaults to false when the setting is absent, so no refresh is planned unless the
            // setting is enabled.
            boolean autoRemoveNotFoundOrInvalid = this.settingsService.getBooleanValue("system.job.auto.remove.inaccessible.vm", false);
            if (autoRemoveNotFoundOrInvalid) {
               this.gr.read(() -> {
                  // The item is reattached inside the closure so its discovery item is read within
                  // this gr.read call.
                  Identifiable source = this.gr.reattach(sourceItem);
                  String diVid = InventoryTypeService.toVid(((DiscoveryItemAware)source).getDiscoveryItem());
                  JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
                  jobRunContext.getPostRunActions().getDiToUpdate().add(diVid);
               });
               // Logged only when the closure returned without throwing.
               this.alerter.l7info("services.jobrunner.jo.action.preconditions.planning.di.refresh");
            }
         } catch (Exception e) {
            // Errors while planning the refresh are reported and swallowed, so the ICT response is
            // still returned to the caller.
            this.alerter.error(e);
         }
      }

      return response;
   }

   /**
    * Returns null when the source is ready or the job is a recovery tape backup. Returns a failed,
    * non-retryable response only when a RepositoryNotReadyException appears somewhere in the cause
    * chain; any other exception is rethrown.
    */
   protected RunJobObjectActionResponse checkSourceRepositoryReadyForUse(final Job job, final SourceObject sourceObject) throws Exception {
      if (job.isRecoveryTapeBackup()) {
         return null;
      } else {
         try {
            this.gr.read(new ExecuteClosure() {
               @Override
               public void execute() throws Exception {
                  BackupObject sourceItem = (BackupObject)InventoryUtils.getExisting(AbstractEnforcePreconditions.this.gr, sourceObject.getSourceVid());
                  Pair<String, Long> spInfo = InventoryTypeService.fromVid(sourceObject.getSavepointVid());
                  // The second element of the parsed savepoint vid becomes the pin id, except for
                  // replication jobs or an unparsed vid, where null is passed instead.
                  Long pinId = spInfo != null && !job.isReplicationJob() ? spInfo.getTwo() : null;
                  // Root-disk checking is requested only for RECOVERY_VMS jobs on the AWS
                  // hypervisor type.
                  boolean checkRootDisk = Job.TYPE.RECOVERY_VMS == job.getType() && CommonConstants.HvType.AWS == job.getHvType();
                  SavepointSelectionResponse selection = AbstractEnforcePreconditions.this.savepointService.selectSavepoint(pinId, sourceItem, checkRootDisk);
                  AbstractEnforcePreconditions.this.backupService.assertSourceReady(sourceItem, selection.getSavepoint());
               }
            });
            return null;
         } catch (Exception e) {
            RepositoryNotReadyException refusal = findRepositoryNotReady(e);
            if (refusal == null) {
               throw e;
            } else {
               // The exception's own message is used when present, otherwise a localized default;
               // both are already final text, hence setReasonPreformatted(true) rather than a Lang
               // key.
               return RunJobObjectActionResponse.failed().setReason(refusal.getMessage() != null ? refusal.getMessage() : Lang.get("services.backup.repo.is.not.ready")).setReasonPreformatted(true).setCanRetry(false);
            }
         }
      }
   }

   // Walks the cause chain looking for a RepositoryNotReadyException.
   private static RepositoryNotReadyException findRepositoryNotReady(Throwable thrown) {
      // Stops at a null cause or at a throwable that names itself as its cause, so a
      // self-referencing exception cannot loop forever.
      for(Throwable cause = thrown; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
         if (cause instanceof RepositoryNotReadyException) {
            return (RepositoryNotReadyException)cause;
         }
      }

      return null;
   }

   /**
    * Runs the readiness check first and returns its failure unchanged. Otherwise it resolves which
    * repository actually holds the source data and checks that repository's attachment with
    * isTarget false.
    */
   protected RunJobObjectActionResponse checkSourceRepository(final Job job, final SourceObject sourceObject) throws Exception {
      RunJobObjectActionResponse readiness = this.checkSourceRepositoryReadyForUse(job, sourceObject);
      if (readiness != null) {
         return readiness;
      } else {
         String sourceStorageVid = (String)this.gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T extends Object> T execute() throws Exception {
               BackupObject sourceItem = (BackupObject)InventoryUtils.getExisting(AbstractEnforcePreconditions.this.gr, sourceObject.getSourceVid());
               BackupRepository localBr = AbstractEnforcePreconditions.this.gr.reattach(sourceItem.getRepository());
               // For a federated repository, the repository that holds the savepoint is checked
               // instead. The savepoint is the one named on the source object, falling back to the
               // item's last savepoint. With no savepoint at all, the federated repository itself
               // is kept.
               if (localBr.isFederatedRepository()) {
                  Savepoint savepoint = sourceObject.getSavepointVid() != null ? (Savepoint)InventoryUtils.get(AbstractEnforcePreconditions.this.gr, sourceObject.getSavepointVid()) : null;
                  if (savepoint == null) {
                     savepoint = sourceItem.getLastSavepoint();
                  }

                  if (savepoint != null) {
                     localBr = AbstractEnforcePreconditions.this.gr.get(BackupRepository.class, savepoint.getActualRepositoryId());
                  }
               }

               return (T)InventoryTypeService.toVid(localBr);
            }
         });
         if (!this.checkAndAlarmRepoAttached(job, sourceObject.getSourceVid(), sourceStorageVid, false)) {
            return RunJobObjectActionResponse.failed().setReason(Lang.toKey("services.jobrunner.jo.action.reason.source.br.detached.or.inconsistent")).setCanRetry(false);
         } else {
            return RunJobObjectActionResponse.succeeded();
         }
      }
   }

   /**
    * Maintenance on the repository is interrupted before the attachment check.
    */
   protected Boolean checkAndAlarmRepoAttached(final Job job, final String sourceVid, final String storageVid, final boolean isTarget) throws Exception {
      this.checkAndInterruptMaintenance(storageVid);
      return (Boolean)this.gr.readAndReturn(new ExecuteAndReturnClosure() {
         @Override
         public <T extends Object> T execute() throws Exception {
            Identifiable sourceItem = (Identifiable)InventoryUtils.getExisting(AbstractEnforcePreconditions.this.gr, sourceVid);
            BackupRepository targetStorage = (BackupRepository)InventoryUtils.getExisting(AbstractEnforcePreconditions.this.gr, storageVid);
            // These arguments are typed Identifiable and BackupRepository, so this call resolves
            // to the overload that delegates to JobRunPreConditionsService, not back to this
            // String-based one.
            return (T)AbstractEnforcePreconditions.this.checkAndAlarmRepoAttached(job, sourceItem, targetStorage, isTarget);
         }
      });
   }

   /**
    * A null vid, or a vid that does not resolve to an out-of-space BackupRepository, yields the
    * detached-or-inconsistent key.
    */
   protected Object getTargetRepositoryFailureReason(final String targetStorageVid) throws Exception {
      return Lang.toKey(this.isTargetRepositoryOutOfSpace(targetStorageVid) ? "services.jobrunner.jo.action.reason.target.br.out.of.space" : "services.jobrunner.jo.action.reason.target.br.detached.or.inconsistent");
   }

   protected boolean isTargetRepositoryOutOfSpace(final String targetStorageVid) throws Exception {
      if (targetStorageVid == null) {
         return false;
      } else {
         Boolean outOfSpace = (Boolean)this.gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T extends Object> T execute() throws Exception {
               Object storage = InventoryUtils.get(AbstractEnforcePreconditions.this.gr, targetStorageVid);
               // A missing item or a non-repository item counts as not out of space.
               return (T)Boolean.valueOf(storage instanceof BackupRepository && ((BackupRepository)storage).isOutOfSpace());
            }
         });
         // Boolean.TRUE.equals treats a null closure result as false.
         return Boolean.TRUE.equals(outOfSpace);
      }
   }

   /**
    * The alarm is raised on a best-effort basis; any throwable from it is reported and swallowed,
    * so the non-retryable out-of-space failure is always returned.
    */
   protected RunJobObjectActionResponse failTargetOutOfSpace(final Job job, final String sourceVid, final BackupRepository targetRepository) {
      try {
         this.gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T extends Object> T execute() throws Exception {
               Identifiable sourceItem = (Identifiable)InventoryUtils.getExisting(AbstractEnforcePreconditions.this.gr, sourceVid);
               BackupRepository targetStorage = AbstractEnforcePreconditions.this.gr.reattach(targetRepository);
               AbstractEnforcePreconditions.this.jobRunPreConditionsService.alarmOutOfSpace(AbstractEnforcePreconditions.this.activity, job, sourceItem, targetStorage);
               return null;
            }
         });
      } catch (Throwable t) {
         this.alerter.error(t);
      }

      return RunJobObjectActionResponse.failed().setReason(Lang.toKey("services.jobrunner.jo.action.reason.target.br.out.of.space")).setCanRetry(false);
   }

   /**
    * Same key choice as the vid-based overload, but it uses the repository already in hand; null
    * maps to the detached-or-inconsistent key.
    */
   protected Object getTargetRepositoryFailureReason(BackupRepository targetRepository) {
      return Lang.toKey(targetRepository != null && targetRepository.isOutOfSpace() ? "services.jobrunner.jo.action.reason.target.br.out.of.space" : "services.jobrunner.jo.action.reason.target.br.detached.or.inconsistent");
   }

   protected void checkAndInterruptMaintenance(String storageVid) throws Exception {
      BackupRepository br = (BackupRepository)InventoryUtils.getExisting(this.gr, storageVid);
      this.checkAndInterruptMaintenance(br);
   }

   /**
    * The repository is reattached before its state is read. Only a state that reports
    * canBeInterrupted triggers the request.
    */
   protected void checkAndInterruptMaintenance(BackupRepository br) throws Exception {
      br = this.gr.reattach(br);
      StateInfo stateInfo = br.getStateInfo();
      if (stateInfo.canBeInterrupted()) {
         try {
            InterruptSpaceReclaimRequest request = (new InterruptSpaceReclaimRequest()).setBr(br).setReason(Lang.get("services.backup.maintenance.stop.reason.by.job"));
            this.backupService.interruptSpaceReclaim(request);
         } catch (BackupServiceException e) {
            // A BackupServiceException from the interrupt is reported and not rethrown, so the
            // caller goes on to the attachment check; other exceptions propagate.
            this.alerter.error(e);
         }

      }
   }

   protected Boolean checkAndAlarmRepoAttached(final Job job, final Identifiable sourceItem, final BackupRepository repository, final boolean isTarget) {
      // The check runs with this action's activity, which the service receives along with the job,
      // item and repository.
      return this.jobRunPreConditionsService.checkAndAlarmRepoAttached(this.activity, job, sourceItem, repository, isTarget);
   }

   /**
    * Subclasses override this to have ICT ignore the parent entity's state.
    */
   protected boolean ignoreParentEntityStateDuringIct() {
      return false;
   }

   @Override
   public int getRunWeight(final JobObjectRunContext jobObjectRunContext) {
      // Each job object counts as one unit of run weight for this action.
      return 1;
   }
}
