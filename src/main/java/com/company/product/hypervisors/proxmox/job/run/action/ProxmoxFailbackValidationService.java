/*
 * Runs checks before a Proxmox failback on a source VM and clears per-job custom state for VMs
 * that have qcow2 disks. Both validate methods load the VM from inventory and copy host data out
 * of a read lambda. When a check fails they raise alarms through the jobs alerter and then throw
 * an Exception carrying localized text. Snapshot support is judged from inventory disk and storage
 * data, while storage enablement is queried live from the Proxmox API for the VM's node.
 * cleanupVmDirtyBitmaps does nothing unless at least one inventory disk has a qcow2 file
 * extension.
 */
package com.company.product.hypervisors.proxmox.job.run.action;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.job.run.action.jobObject.event.EventError406;
import com.company.product.hypervisors.proxmox.job.run.action.jobObject.event.EventError534;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.model.GetStorageRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.Storage;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ProxmoxFailbackValidationService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private EventRenderingService eventRenderingService;

    @Autowired
    private JobService jobService;

    @Autowired
    private JobOperationUtilityService jobOperationUtilityService;


    /**
     * Stops at the first disk that isSnapshotUnsupportedDisk rejects, so the alarm and message
     * name the VM and host but not the disk. A passing VM returns silently; failure is reported
     * only by the thrown Exception.
     */
    public void validateSourceVmSnapshotSupport(Job job, String sourceVid) throws Exception {
        VirtualMachine sourceVm = InventoryUtils.getExisting(gr, sourceVid);

        // One-element arrays let the lambda below hand results back, since a lambda may only
        // capture effectively final locals.
        boolean[] hasSnapshotUnsupportedDisk = {false};
        String[] hostName = {null};

        gr.read(() -> {
            VirtualMachine localSourceVm = gr.reattach(sourceVm);
            hostName[0] = localSourceVm.getHost().getName();

            String hostApiVersion = localSourceVm.getHost().getVersion();
            for (VirtualDisk vd : localSourceVm.getVirtualDisks()) {
                if (isSnapshotUnsupportedDisk(vd, hostApiVersion)) {
                    hasSnapshotUnsupportedDisk[0] = true;
                    break;
                }
            }
        });

        if (!hasSnapshotUnsupportedDisk[0]) {
            return;
        }

        // One alarm is sent before the throw, and the exception message repeats the same VM and
        // host names in localized form.
        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
                new EventError406(
                        job, sourceVm,
                        hostName[0],
                        eventRenderingService.describe(EventConstants.ACTIVITY.FAILBACK, job.getHvType(), sourceVid)
                )
        );
        throw new Exception(Lang.get("notification.error406.text", sourceVm.getName(), hostName[0]));
    }

    /**
     * Fetches the VM's current config from the API, groups data disks by storage id, then fetches
     * each storage once and keeps the groups whose storage is disabled. Example: scsi0 on
     * "local-lvm:vm-100-disk-0" and virtio1 on "local-lvm:vm-100-disk-1" become one entry
     * local-lvm -> [scsi0, virtio1], so a single getStorage call covers both.
     */
    public void validateSourceVmStorageEnabled(Job job, String sourceVid) throws Exception {
        VirtualMachine sourceVm = InventoryUtils.getExisting(gr, sourceVid);

        // The node id and VM id are copied out here because both API requests below need them.
        String[] nodeId = {null};
        Long[] vmId = {null};
        gr.read(() -> {
            VirtualMachine localSourceVm = gr.reattach(sourceVm);
            nodeId[0] = localSourceVm.getHost().getApiHostId();
            vmId[0] = localSourceVm.getVmId();
        });

        // LinkedHashMap keeps storages in disk order, so alarms and message parts follow the
        // config order.
        Map<String, List<String>> disksOnDisabledStorage = new LinkedHashMap<>();
        // try-with-resources closes the service even when a request throws; such API errors
        // propagate without any alarm from this method.
        try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, sourceVm)) {
            VirtualMachineConfig vmConfig = service.getVirtualMachineConfig(
                    new GetVirtualMachineConfigRequest(nodeId[0], vmId[0])
            ).getVmConfig();

            Map<String, List<String>> disksByStorage = new LinkedHashMap<>();
            for (com.company.product.libs.proxmox.model.VirtualDisk disk : vmConfig.getDisks()) {
                if (isDataDisk(disk)) {
                    // "local-lvm:vm-100-disk-0" gives "local-lvm"; a value without a colon is used
                    // whole.
                    String storageId = StringUtils.substringBefore(disk.getStorage(), ":");
                    disksByStorage.computeIfAbsent(storageId, key -> new ArrayList<>()).add(disk.getName());
                }
            }

            for (Map.Entry<String, List<String>> entry : disksByStorage.entrySet()) {
                Storage storage = service.getStorage(
                        new GetStorageRequest(nodeId[0], entry.getKey())
                ).getStorage();
                if (!storage.isEnabled()) {
                    disksOnDisabledStorage.put(entry.getKey(), entry.getValue());
                }
            }
        }

        if (disksOnDisabledStorage.isEmpty()) {
            return;
        }

        JobTypeDescriptor descriptor = eventRenderingService.describe(
                EventConstants.ACTIVITY.FAILBACK, job.getHvType(), sourceVid
        );
        // One alarm per disabled storage; the per-storage texts are joined with single spaces into
        // one exception message.
        List<String> reasons = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : disksOnDisabledStorage.entrySet()) {
            String diskNames = String.join(", ", entry.getValue());
            alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
                    new EventError534(job, sourceVm, diskNames, entry.getKey(), descriptor));
            reasons.add(Lang.get("notification.error534.text",
                    diskNames, sourceVm.getName(), entry.getKey())
            );
        }

        throw new Exception(String.join(" ", reasons));
    }

    /**
     * Keeps only drives whose name starts with one of the four bus prefixes, that have a storage
     * value and no media value, so entries with media set (such as CD-ROM drives) and names like
     * "efidisk0" or "unused0" are excluded.
     */
    private static boolean isDataDisk(com.company.product.libs.proxmox.model.VirtualDisk disk) {
        String name = disk.getName();
        return name != null
                && StringUtils.isEmpty(disk.getMedia())
                && !StringUtils.isEmpty(disk.getStorage())
                && (name.startsWith("scsi") || name.startsWith("virtio")
                || name.startsWith("sata") || name.startsWith("ide"));
    }

    /**
     * For each given job type, collects the job objects whose source is this VM and synchronously
     * cleans up the custom state of those that have one. The qcow2 check comes first, so VMs
     * without such disks never query jobs; an empty jobTypes list does nothing further.
     */
    public void cleanupVmDirtyBitmaps(String vmVid, Job.TYPE... jobTypes) throws Exception {
        VirtualMachine vm = InventoryUtils.getExisting(gr, vmVid);
        if (!hasQcow2Disk(vm)) {
            return;
        }

        for (Job.TYPE jobType : jobTypes) {
            List<JobObject> jobObjects = jobService.collectJobObjectsBySourceVidAndJobType(vmVid, jobType);
            for (JobObject jobObject : jobObjects) {
                if (jobObject.getCustomState() == null) {
                    continue;
                }
                jobOperationUtilityService.cleanupCustomStateSync(jobObject.getJob(), jobObject);
            }
        }
    }

    private boolean hasQcow2Disk(VirtualMachine vm) throws Exception {
        boolean[] hasQcow2Disk = {false};
        gr.read(() -> {
            VirtualMachine localVm = gr.reattach(vm);
            for (VirtualDisk vd : localVm.getVirtualDisks()) {
                if ("qcow2".equalsIgnoreCase(getDiskFormat(vd))) {
                    hasQcow2Disk[0] = true;
                    break;
                }
            }
        });
        return hasQcow2Disk[0];
    }

    /**
     * Checks run in order: no storage counts as supported; storage without snapshot support
     * rejects; "tpmstate" disks are decided by host version and storage type; any other disk is
     * rejected only when the storage requires qcow2 and the disk format is not qcow2.
     */
    private boolean isSnapshotUnsupportedDisk(VirtualDisk vd, String hostApiVersion) {
        ProxmoxStorage storage = vd.getStorage();
        if (storage == null) {
            return false;
        }

        if (!storage.isSnapshotSupported()) {
            return true;
        }

        if (vd.getName() != null && vd.getName().startsWith("tpmstate")) {
            return !ProxmoxUtils.isHostSnapshotSupportedForTpmDisk(hostApiVersion, storage.getType());
        }

        return storage.isQcow2RequiredForSnapshot()
                && !"qcow2".equalsIgnoreCase(getDiskFormat(vd));
    }

    /**
     * Takes the text after the last colon of the uuid, then the text after its last dot. Example:
     * "local:100/vm-100-disk-0.qcow2" gives "100/vm-100-disk-0.qcow2" and then "qcow2". A null
     * uuid, no dot, or a dot only at index 0 (".qcow2") yields an empty string.
     */
    private static String getDiskFormat(VirtualDisk vd) {
        String diskFile = vd.getUuid() == null ? StringUtils.EMPTY
                : vd.getUuid().substring(vd.getUuid().lastIndexOf(":") + 1);
        return diskFile.lastIndexOf(".") > 0 ? diskFile.substring(diskFile.lastIndexOf(".") + 1) : StringUtils.EMPTY;
    }

}
