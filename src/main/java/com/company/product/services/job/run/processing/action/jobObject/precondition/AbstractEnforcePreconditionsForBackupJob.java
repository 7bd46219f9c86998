/*
 * Precondition action for BACKUP and FILE_LEVEL jobs. It reattaches the source object, loads its
 * item and runs ICT through the shared base logic. An ICT FAIL gives a failed response and SKIP
 * gives a skip, both keeping ICT's retry advice. Next it checks that the target repository is
 * attached. It checks the target backup unless a storage snapshot is used or no target vid is set.
 */
package com.company.product.services.job.run.processing.action.jobObject.precondition;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

public abstract class AbstractEnforcePreconditionsForBackupJob extends AbstractEnforcePreconditionsForBackups {
   /**
    * The job types accepted by assertSupportedJob in run.
    */
   protected static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(new Job.TYPE[]{Job.TYPE.BACKUP, Job.TYPE.FILE_LEVEL});

   @Override
   public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
      try {
         JobObjectRunContext jobObjectRunContext = request.getContext();
         Job job = jobObjectRunContext.getJob();
         this.assertSupportedJob(job, SUPPORTED_JOB_TYPE);
         SourceObject sourceObject = this.gr.reattach(jobObjectRunContext.getSourceObject());
         Identifiable sourceItem = (Identifiable)InventoryUtils.getExisting(this.gr, sourceObject.getSourceVid());
         RunIctOnSourceObjectResponse response = this.runIctOnJobObject(sourceObject, job, sourceItem, jobObjectRunContext);
         if (response.getRun() == RunIctOnSourceObjectResponse.RUN.FAIL) {
            // FAIL and SKIP use the same reason key and differ only in the response kind.
            return RunJobObjectActionResponse.failed().setCanRetry(response.shouldRetry()).setReason(Lang.toKey("services.jobrunner.jo.action.preconditions.reason.ict"));
         }

         if (response.getRun() == RunIctOnSourceObjectResponse.RUN.SKIP) {
            return RunJobObjectActionResponse.skipRun().setCanRetry(response.shouldRetry()).setReason(Lang.toKey("services.jobrunner.jo.action.preconditions.reason.ict"));
         }

         String targetStorageVid = this.getTargetStorageVid(jobObjectRunContext);
         if (!this.checkAndAlarmRepoAttached(job, sourceObject.getSourceVid(), targetStorageVid, true)) {
            // The reason is chosen by re-reading the target repository, so an out-of-space target
            // reports that, rather than detached.
            return RunJobObjectActionResponse.failed().setReason(this.getTargetRepositoryFailureReason(targetStorageVid)).setCanRetry(false);
         }

         if (!this.isUsedStorageSnapshot(jobObjectRunContext) && sourceObject.getTargetVid() != null) {
            // Any exception thrown here reaches the catch below and becomes a retryable failure.
            this.checkTargetBackup(job, sourceObject);
         }

         return RunJobObjectActionResponse.succeeded();
      } catch (Throwable t) {
         // Every throwable from the steps above, including the type assertion and the repository
         // checks, is reported and turned into a failure marked retryable.
         this.alerter.error(t);
         return RunJobObjectActionResponse.failed(t).setCanRetry(true);
      }
   }
}
