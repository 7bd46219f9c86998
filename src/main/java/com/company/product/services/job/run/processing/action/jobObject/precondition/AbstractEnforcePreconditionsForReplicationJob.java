/*
 * Runs the precondition step for replication and real-time replication job objects. When the
 * source is a backup, it first checks the source repository, then runs ICT on the job object and
 * reconciles the recorded replica VM with the result. A replica that the hypervisor no longer
 * knows is forgotten. A replica is destroyed when ICT forces an initial run or when the target
 * storage, path or container has changed. Subclasses supply the container comparison and may hook
 * the forget path: captureReplicaForgetContext is called before the association is dropped, and
 * its result is handed to onReplicaForgotten afterwards.
 */
package com.company.product.services.job.run.processing.action.jobObject.precondition;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.DestroyVirtualMachineRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.ReplicaRemovedEvent;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractEnforcePreconditionsForReplicationJob extends AbstractEnforcePreconditions {

  private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICATION, Job.TYPE.REAL_TIME_REPLICATION);

  @Autowired
  private HypervisorDiscoveryService hypervisorDiscoveryService;

  /**
   * Never lets an exception escape: any Throwable is logged and becomes a failed response that may
   * be retried.
   */
  @Override
  public RunJobObjectActionResponse run(final RunJobObjectActionRequest request) {
    try {
      JobObjectRunContext jobObjectRunContext = request.getContext();
      Job job = jobObjectRunContext.getJob();

      assertSupportedJob(job, SUPPORTED_JOB_TYPE);

      SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
      Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

      // Repository checks apply only to backup sources; a failed check is returned unchanged,
      // before ICT runs.
      if (sourceItem instanceof BackupObject) {
        RunJobObjectActionResponse checkSourceResponse = checkSourceRepository(job, sourceObject);
        if (checkSourceResponse.isFail()) {
          return checkSourceResponse;
        }
      }

      RunIctOnSourceObjectResponse response = runIctOnJobObject(sourceObject, job, sourceItem, jobObjectRunContext);
      sourceObject = gr.reattach(sourceObject);

      // target VM is replicated
      // however it does not exists
      // this means replica VM has been removed from environment
      // therefore we want to forget this association
      VirtualMachine targetItem = InventoryUtils.get(gr, sourceObject.getTargetVid());

      // Inaccessible means the replica is still in inventory but its condition is not-found; a
      // null target VID or missing item gives false.
      boolean targetItemIsNotAccessible = targetItem != null && targetItem.getCondition().isNotFound();

      // When ICT fails and the replica is inaccessible, flag 1 is set and saved before returning.
      // The flag is cleared only on a later run that gets past FAIL and SKIP. Whether a retry is
      // allowed follows ICT's shouldRetry.
      if (response.getRun() == RunIctOnSourceObjectResponse.RUN.FAIL) {
        if (targetItemIsNotAccessible) {
          sourceObject.setFlag(1L, true);
          gr.save(sourceObject);
        }

        return RunJobObjectActionResponse.failed() //
            .setCanRetry(response.shouldRetry()) //
            .setReason(Lang.toKey("services.jobrunner.jo.action.preconditions.reason.ict"));
      }

      if (response.getRun() == RunIctOnSourceObjectResponse.RUN.SKIP) {
        return RunJobObjectActionResponse.skipRun().setCanRetry(response.shouldRetry())
            .setReason(Lang.toKey("services.jobrunner.jo.action.preconditions.reason.ict"));
      }

      // The hypervisor decides the case. If the VM is truly gone, the association is dropped: the
      // hooks run, the target VID and custom state are cleared, and a warning is logged. If the VM
      // still exists, only an info message is logged and the association is kept.
      if (targetItemIsNotAccessible) {
        boolean vmExists = hypervisorDiscoveryService.exists(targetItem);
        String targetVmName = targetItem.getName();
        if (!vmExists) {
          TransporterHost forgetContext = captureReplicaForgetContext(request, job, targetItem);
          onReplicaForgotten(request, job, targetItem, forgetContext);
          sourceObject.setTargetVid(null) //
              .setCustomState(null);
          gr.save(sourceObject);
          alerter.l7warn("services.jobrunner.jo.action.preconditions.replica.vm.forgetting", targetVmName, job.getName());

        } else {
          alerter.l7info("services.jobrunner.jo.action.preconditions.vm.emerged.back", targetVmName);
        }
      }

      // the flag set on a failed ICT run with an inaccessible target is cleared here
      sourceObject.setFlag(1L, false);
      gr.save(sourceObject);

      // The target is read again because the forget path above may have cleared the target VID,
      // which ends the step here with success.
      targetItem = InventoryUtils.get(gr, sourceObject.getTargetVid());

      if (targetItem == null) {
        // this can happen when target VM is missing when job is executed first time
        return RunJobObjectActionResponse.succeeded();
      }

      // remove the existing target item if it is no longer valid for the current target
      REPLICA_REMOVAL_REASON removalReason = checkIfDifferentTarget(sourceObject,
          response.getRun() == RunIctOnSourceObjectResponse.RUN.FORCE_INITIAL);
      // If destroying the replica fails, a retryable failure is returned before the association is
      // cleared, so the next run finds the same replica and tries again.
      if (removalReason != REPLICA_REMOVAL_REASON.NONE) {
        TransporterHost forgetContext = captureReplicaForgetContext(request, job, targetItem);

        try {
          hypervisorDiscoveryService.destroyVirtualMachine(new DestroyVirtualMachineRequest(targetItem));
          alerter.eventInfo(EventConstants.SOURCE.JOB_EXECUTION,
              new ReplicaRemovedEvent(job, sourceItem, targetItem, getReasonText(removalReason)));
        } catch (Throwable t) {
          return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }

        onReplicaForgotten(request, job, targetItem, forgetContext);

        sourceObject.setTargetVid(null) //
            .setCustomState(null);
        gr.save(sourceObject);
      }

      return RunJobObjectActionResponse.succeeded();

    } catch (Throwable t) {
      alerter.error(t);
      return RunJobObjectActionResponse.failed(t).setCanRetry(true);
    }
  }

  /**
   * capture context before removing the replica
   */
  protected TransporterHost captureReplicaForgetContext(RunJobObjectActionRequest request, Job job, VirtualMachine replica) {
    // Default hook captures nothing and returns null; subclasses override it to record the
    // transporter context before the replica is forgotten.
    return null;
  }

  /**
   * called after the replica has been forgotten
   * 
   * @param context
   *          captured context
   */
  protected void onReplicaForgotten(RunJobObjectActionRequest request, Job job, VirtualMachine forgottenReplica, TransporterHost context) {
  }

  /**
   * NONE keeps the replica; each other value names why it must be destroyed and maps to a
   * localized reason in getReasonText.
   */
  private enum REPLICA_REMOVAL_REASON {
    NONE, ICT, STORAGE, CONTAINER
  }

  /**
   * Chooses a reason in order of precedence: a forced initial ICT run gives ICT. Otherwise, a
   * configured target storage VID or path that differs from the current one gives STORAGE; a null
   * configured value is not compared. Then the subclass container check gives CONTAINER, and
   * anything else gives NONE. Example: configured VID a with current VID b gives STORAGE, even if
   * the container also differs.
   */
  private REPLICA_REMOVAL_REASON checkIfDifferentTarget(final SourceObject sourceObject, final boolean forceInitialRun) throws Exception {
    return gr.readAndReturn(new ExecuteAndReturnClosure() {

      @SuppressWarnings("unchecked")
      @Override
      public <T> T execute() throws Exception {
        SourceObject localSourceObject = gr.reattach(sourceObject);
        String targetStorageVid = localSourceObject.getTargetStorageVid();
        String targetStoragePath = localSourceObject.getTargetStoragePath();
        REPLICA_REMOVAL_REASON reason;
        if (forceInitialRun) {
          reason = REPLICA_REMOVAL_REASON.ICT;
        } else if ((targetStorageVid != null && !targetStorageVid.equals(localSourceObject.getTargetStorageCurrentVid()))
            || (targetStoragePath != null && !targetStoragePath.equals(localSourceObject.getTargetStorageCurrentPath()))) {
          reason = REPLICA_REMOVAL_REASON.STORAGE;
        } else if (isTargetLuDifferent(localSourceObject)) {
          reason = REPLICA_REMOVAL_REASON.CONTAINER;
        } else {
          reason = REPLICA_REMOVAL_REASON.NONE;
        }
        return (T) reason;
      }
    });
  };

  protected abstract boolean isTargetLuDifferent(SourceObject sourceObject);

  /**
   * NONE falls to the default branch and throws, so this is called only after a removal reason
   * other than NONE has been chosen.
   */
  private String getReasonText(REPLICA_REMOVAL_REASON removalReason) {
    String text;
    switch (removalReason) {
    case ICT:
      text = Lang.get("services.jobrunner.jo.action.preconditions.remove.reason.ict");
      break;
    case STORAGE:
      text = Lang.get("services.jobrunner.jo.action.preconditions.remove.reason.storage");
      break;
    case CONTAINER:
      text = Lang.get("services.jobrunner.jo.action.preconditions.remove.reason.container");
      break;
    default:
      throw new FeatureNotSupportedException("reason not supported: " + removalReason);
    }
    return text;
  }
}
