/*
 * For replication and replica-failover job objects, records the source VM's placement on the
 * replica VM's OriginalInfo inside a single gr write: its vid, name, host vid, disk-to-storage
 * pairs and pool, plus the job's differential-tracking options. For failover, the source VM, pool
 * and options come from the replication job that produced the replica, not from the failover job.
 * The storage value is a ";"-joined list of "diskName|storageVid" entries, which
 * FailbackInitJobObject.collectInformationFromOriginalInfo splits apart again. If no source VM is
 * resolved, nothing is written, but the action still succeeds.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject;

import com.company.product.dto.Pair;
import com.company.product.hypervisors.proxmox.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.Job.TYPE;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(ApplyOriginalInfoToTargetObject.BEAN_NAME)
@Scope("prototype")
public class ApplyOriginalInfoToTargetObject extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "ProxmoxApplyOriginalInfoToTargetObject";

    @Autowired
    private JobService jobService;

    /**
     * Any other job type makes assertSupportedJob throw before anything is written, which ends in
     * a non-retryable failure.
     */
    private static final Set<TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(TYPE.REPLICATION, TYPE.REPLICA_FAILOVER);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            assertSupportedJob(request.getContext().getJob(), SUPPORTED_JOB_TYPE);
            // Reattached outside the write so the lambda can capture it as a final local.
            final SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());

            gr.write(() -> {

                // This may be replaced by the replication job in the failover branch, so the
                // tracking options below then come from that job.
                Job job = request.getContext().getJob();
                String sourceVid = sourceObject.getSourceVid();
                VirtualMachine sourceVm = null;
                String poolVid = null;

                // For failover, use the vm of the original replication source; otherwise use the
                // job's own source vm
                if (job.getType() == TYPE.REPLICA_FAILOVER) {
                    // In failover the source object's source vid is a replication target; the
                    // branch proceeds only if a replication source is found and is a VM vid, else
                    // sourceVm stays null.
                    String replicationSourceVid = jobService.getReplicationSourceVidFromTargetVid(sourceVid);
                    if (replicationSourceVid != null && InventoryTypeService.isVm(replicationSourceVid)) {

                        Pair<com.company.product.services.hypervisor.interfaces.VirtualMachine, Job> pair = jobService
                                .getReplicationSourceVmAndJobFromTargetVid(sourceVid, TYPE.REPLICATION);
                        sourceVm = (VirtualMachine) pair.getOne();
                        job = pair.getTwo();
                        // The pool is taken from the replication job object whose target is this
                        // vid, the pool the replica was placed in.
                        SourceObject replicationJo = jobService.getJobObjectFromTargetVid(job, sourceVid);
                        poolVid = replicationJo.getTargetPoolVid();
                    }
                } else {
                    // A non-VM source vid, or one missing from inventory, leaves sourceVm null so
                    // nothing is saved.
                    if (InventoryTypeService.isVm(sourceVid)) {
                        sourceVm = InventoryUtils.get(gr, sourceVid);
                        poolVid = sourceObject.getTargetPoolVid();
                    }
                }

                if (sourceVm != null) {
                    String originalVid = InventoryTypeService.toVid(sourceVm);
                    String originalName = sourceVm.getName();
                    String originalLuVid = InventoryTypeService.toVid(sourceVm.getHost());
                    // Disks scsi0 on storage S1 and scsi1 on S2 produce the entries "scsi0|<S1
                    // vid>" and "scsi1|<S2 vid>", joined below as "scsi0|<S1 vid>;scsi1|<S2 vid>".
                    List<String> originalStorageVidList = new ArrayList<>();
                    for (VirtualDisk vd : sourceVm.getVirtualDisks()) {
                        // Store the relation between the proxmox disk name and the storage that contains the associated disk image
                        String diskToStorage = vd.getName() + "|" + InventoryTypeService.toVid(vd.getStorage());
                        originalStorageVidList.add(diskToStorage);
                    }
                    // The VM receiving the info is the one at the source object's target vid.
                    VirtualMachine replicaVm = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
                    // An OriginalInfo is created only when absent; an existing one has each field
                    // below overwritten.
                    if (replicaVm.getOriginalInfo() == null) {
                        replicaVm.setOriginalInfo(new OriginalInfo());
                    }
                    // A VM with no disks stores null rather than an empty string, which the
                    // failback parser treats as no mappings.
                    replicaVm.getOriginalInfo().setVid(originalVid).setName(originalName).setLuVid(originalLuVid)
                            .setStorageVid(originalStorageVidList.size() > 0 ? String.join(";", originalStorageVidList) : null)
                            .setPoolVid(poolVid)
                            .setDifferentialTrackingMode(job.getJobOptions().getDifferentialTrackingMode())
                            .setDifferentialTrackingFallbackMode(job.getJobOptions().getDifferentialTrackingFallbackMode())
                            .setDifferentialTrackingFallbackBehavior(job.getJobOptions().getDifferentialTrackingFallbackBehavior());
                    gr.save(replicaVm);
                }
            });
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Any failure, including an unsupported job type, is reported as not retryable.
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * DATA_TRANSFER is reported as the finishing step for every job type.
     */
    @Override
    public LogicalStep.STEP getFinishLogicalStep(TYPE jobType) {
        return LogicalStep.STEP.DATA_TRANSFER;
    }
}
