/*
 * Builds the VME data that the collector integration reports: container names for discovery-aware
 * items, text summaries of backup and recovery job options, and a flat list of protection sources.
 * collect turns each VME discovery item into a top-level source, then walks that item's inventory
 * tree to add one child source per host node found. getSourceInfo resolves a single virtual
 * machine into its slash-separated cluster/host/VM path and added value. Each entity is looked up
 * or reattached through the shared GenericResolver before it is read. In the public methods that
 * use try blocks, any Throwable is rethrown wrapped in
 * HypervisorCollectorServiceIntegrationException.
 */
package com.company.product.hypervisors.vme.aptare;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.vme.inventory.model.VmeHostNodeDto;
import com.company.product.api.services.aptare.dto.ProtectionSourceDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCluster;
import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.hypervisors.vme.discovery.core.model.VmeHost;
import com.company.product.hypervisors.vme.discovery.core.model.VmeVirtualMachine;
import com.company.product.services.aptare.core.integration.AbstractHypervisorCollectorServiceIntegration;
import com.company.product.services.aptare.core.integration.HypervisorCollectorServiceIntegrationException;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class VmeCollectorServiceIntegration extends AbstractHypervisorCollectorServiceIntegration {

    /**
     * Resolver used for every entity lookup here: reattaching items, loading job objects and
     * discovery items, and resolving VIDs through InventoryUtils.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Supplies the inventory tree under each discovery item, which collect walks to find hosts.
     */
    @Autowired
    private InventoryNodeService inventoryNodeService;

    /**
     * Message key for the VM object type, passed to the recovered-name and power-on helpers of the
     * recovery summary.
     */
    private static final String VM_KEY = "common.vm";

    /**
     * Maps each supported recovered-VM naming type to the message key of its display text, for
     * getDisplayRecoveredVmNames.
     */
    private static final Map<JobOptions.NAMING_TYPE, String> VM_NAMING_MAP = CollectionUtils.map(
            JobOptions.NAMING_TYPE.APPEND_AFTER,
            "aptare.hypervisors.vme.joboption.vmnaming.option1",
            JobOptions.NAMING_TYPE.ASIS,
            "aptare.hypervisors.vme.joboption.vmnaming.option2",
            JobOptions.NAMING_TYPE.USE_FROM_REPLICA_INFO,
            "aptare.hypervisors.vme.joboption.vmnaming.option3");

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public String getContainerName(Identifiable item) throws HypervisorCollectorServiceIntegrationException {
        try {
            // The item is reattached first so that the discovery item can be read in this
            // read-only transaction; a null from reattach is passed through as a null name.
            item = gr.reattach(item);
            if (item == null) {
                return null;
            }
            // Only types that expose a discovery item have a container name; the
            // FeatureNotSupportedException thrown here is caught below and rethrown wrapped like
            // any other failure.
            if (! (item instanceof DiscoveryItemAware)) {
                throw new FeatureNotSupportedException("unsupported class: " + item.getClass().getSimpleName());
            }
            return ((DiscoveryItemAware)item).getDiscoveryItem().getName();
        } catch (Throwable t) {
            throw new HypervisorCollectorServiceIntegrationException(t);
        }
    }

    @Override
    public String getBackupJobOptionsSummary(Job job) {
        List<String> lst = new ArrayList<>();
        JobOptions jobOpt = job.getJobOptions();
        // Fetches at most one job object, the one with the lowest id, because only its target
        // storage is needed to find the backup repository.
        List<JobObject> jos = gr.getMultipleByAttribute(JobObject.class, Restriction.asc("id").max(1), "job", job);
        // With no job objects there is no repository to check, so the summary is empty rather than
        // partial.
        if (jos.isEmpty()) {
            return "";
        }
        BackupRepository br = (BackupRepository) InventoryUtils.getExisting(gr, jos.get(0).getTargetStorageVid());

        // Each helper returns null when its option has nothing to display, and every null is
        // skipped, so the joined text lists only the options that apply, in this fixed order.
        String result = getDisplayJobPriority(jobOpt.getJobPriority());
        if (result != null) {
            lst.add(result);
        }
        result = getDisplayAppAwareMode(jobOpt.getApplicationAwareMode());
        if (result != null) {
            lst.add(result);
        }
        result = getDisplayDifferentialTrackingMode(jobOpt.getDifferentialTrackingMode(),
                "aptare.hypervisors.vme.joboption.cbtname");
        if (result != null) {
            lst.add(result);
        }
        result = getDisplayNetworkAccelerationMode(jobOpt.getNetworkAccelerationMode());
        if (result != null) {
            lst.add(result);
        }
        result = getDisplayNetworkEncryptionMode(jobOpt.getEncryptionMode());
        if (result != null) {
            lst.add(result);
        }
        result = getDisplayBackupEncryptionMode(jobOpt.getBackupEncryptionMode());
        if (result != null) {
            lst.add(result);
        }
        result = getDisplayVmVerificationType(jobOpt.getVmVerificationType());
        if (result != null) {
            lst.add(result);
        }
        result = getExcludeSwapFilesPartitions(jobOpt.getSkipSwapFilesPartitions());
        if (result != null) {
            lst.add(result);
        }
        result = getExcludeUnusedBlocks(jobOpt.getSkipUnusedBlocks());
        if (result != null) {
            lst.add(result);
        }
        // Full-backup settings are shown only when the repository is not forever-incremental,
        // since that storage type takes no periodic full backups.
        if (!BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL.equals(br.getDataStorageType())) {
            result = getCreateFullBackup(jobOpt.getFullBackupRunSettingsType(), jobOpt.getFullBackupDayOfWeek(),
                    jobOpt.getFullBackupDayOfMonth(false), jobOpt.getFullBackupEveryJobRuns());
            if (result != null) {
                lst.add(result);
            }
            result = getFullBackupMode(jobOpt.getFullBackupMode());
            if (result != null) {
                lst.add(result);
            }
            result = getRunFullOnPreFullFailed(jobOpt.getRunFullOnPreFullFailed());
            if (result != null) {
                lst.add(result);
            }
        }
        result = getDisplaySendJobRunReportOption(jobOpt.getSendReports(), jobOpt.getRecipientList());
        if (result != null) {
            lst.add(result);
        }
        result = getDisplayFileIndexing(jobOpt.getFileIndexing());
        if (result != null) {
            lst.add(result);
        }
        // Called twice: true and then false select the two script execution phases, each added as
        // its own entry.
        result = getDisplayScriptExecution(true, jobOpt);
        if (result != null) {
            lst.add(result);
        }
        result = getDisplayScriptExecution(false, jobOpt);
        if (result != null) {
            lst.add(result);
        }
        result = getDisplayLimitTransporterOption(jobOpt);
        if (result != null) {
            lst.add(result);
        }
        result = getDisplayBandwidthThrottling(InventoryTypeService.toVid(job));
        if (result != null) {
            lst.add(result);
        }
        result = getDisplayBottleneckDetection(jobOpt.isProfilingEnabled());
        if (result != null) {
            lst.add(result);
        }
        // Entries are joined with comma and space; for example two entries "A" and "B" give "A,
        // B".
        return StringUtils.joinWith(", ", lst.toArray());
    }

    @Override
    public String getRecoveryJobOptionsSummary(Job job) {
        // Same null-skipping pattern as the backup summary, but with no job object or repository
        // lookup, and with VM naming, power-on and MAC options in place of the backup-specific
        // ones.
        List<String> lst = new ArrayList<>();
        JobOptions jobOpt = job.getJobOptions();
        String result = getDisplayJobPriority(jobOpt.getJobPriority());
        if (result != null) {
            lst.add(result);
        }
        result = getDisplayNetworkAccelerationMode(jobOpt.getNetworkAccelerationMode());
        if (result != null) {
            lst.add(result);
        }
        result = getDisplayNetworkEncryptionMode(jobOpt.getEncryptionMode());
        if (result != null) {
            lst.add(result);
        }
        // Picks the display text for the job's naming type from VM_NAMING_MAP, using the VM key
        // for the object wording.
        result = getDisplayRecoveredVmNames(jobOpt.getNamingType(), VM_KEY, VM_NAMING_MAP);
        if (result != null) {
            lst.add(result);
        }
        result = getDisplayVmPowerOn(jobOpt.getPowerVmsOn(), VM_KEY);
        if (result != null) {
            lst.add(result);
        }
        result = getDisplayVmMacAddresses(jobOpt.getGenerateMac());
        if (result != null) {
            lst.add(result);
        }
        result = getDisplaySendJobRunReportOption(jobOpt.getSendReports(), jobOpt.getRecipientList());
        if (result != null) {
            lst.add(result);
        }
        result = getDisplayScriptExecution(true, jobOpt);
        if (result != null) {
            lst.add(result);
        }
        result = getDisplayScriptExecution(false, jobOpt);
        if (result != null) {
            lst.add(result);
        }
        result = getDisplayLimitTransporterOption(jobOpt);
        if (result != null) {
            lst.add(result);
        }
        result = getDisplayBandwidthThrottling(InventoryTypeService.toVid(job));
        if (result != null) {
            lst.add(result);
        }
        result = getDisplayBottleneckDetection(jobOpt.isProfilingEnabled());
        if (result != null) {
            lst.add(result);
        }
        return StringUtils.joinWith(", ", lst.toArray());
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<ProtectionSourceDto> collect(String tid) throws HypervisorCollectorServiceIntegrationException {
        try {
            List<ProtectionSourceDto> psds = new ArrayList<>();
            // Each discovery item becomes a root source with no parent; its Aptare id is derived
            // from its VID, the tenant id and its added value.
            for (VmeDiscoveryItem di : gr.getAll(VmeDiscoveryItem.class)) {
                String vid = InventoryTypeService.toVid(di);
                String aptareId = convertToAptareId(vid, tid, di.getAdded());
                psds.add(new ProtectionSourceDto().setSourceId(aptareId)
                        .setDisplayName(di.getName())
                        .setName(di.getName())
                        .setEnvironment(ProtectionSourceDto.ENV.VME)
                        .setSourceType(VM_SERVER)
                        .setType(VM_SERVER)
                        .setPath(di.getName()));
                // collect all nodes from inventory for this discovery item
                CollectInventoryRequest request = new CollectInventoryRequest();
                // Requests the VME virtual environment view rooted at this discovery item, so only
                // nodes beneath it are returned.
                request.setViewType(ApiConstants.INVENTORY_VIEW_TYPE.VME_VIRTUAL_ENVIRONMENT);
                request.setRootNodeVid(vid);
                for (InventoryNode childNode : inventoryNodeService.collect(request)) {
                    // Every top-level node is walked with the discovery item as the parent, so
                    // each host found below gets this item's id and name as its parent.
                    collectProtectionSources(psds, childNode, aptareId, di.getName(), tid);
                }
            }
            return psds;
        } catch (Throwable t) {
            throw new HypervisorCollectorServiceIntegrationException(t);
        }
    }

    /**
     * Depth-first walk that adds a source for each host node and does not descend below it; any
     * other node is not listed itself, and its children are searched instead. A null child list
     * ends that branch.
     */
    private void collectProtectionSources(List<ProtectionSourceDto> psds, InventoryNode node, String parentId,
            String parentName, String tid) {
        // A non-null result means the node is a host, so its subtree is skipped.
        ProtectionSourceDto dto = convertToProtectionSourceDto(node, parentId, parentName, tid);
        if (dto != null) {
            psds.add(dto);
            return;
        }
        List<InventoryNode> children = node.getChildren();
        if (children != null) {
            for (InventoryNode child : children) {
                collectProtectionSources(psds, child, parentId, parentName, tid);
            }
        }
    }

    /**
     * Returns a source only for host nodes and null for any other node type, and the caller uses
     * that null to keep descending.
     */
    private ProtectionSourceDto convertToProtectionSourceDto(InventoryNode node, String parentId, String parentName,
            String tid) {
        if (node instanceof VmeHostNodeDto) {
            VmeHostNodeDto hostDto = (VmeHostNodeDto) node;
            // If the host entity is not found, the Aptare id is built with a null added value
            // instead of failing.
            VmeHost host = (VmeHost) InventoryUtils.get(gr, hostDto.getVid());
            return new ProtectionSourceDto()
                    .setSourceId(convertToAptareId(hostDto.getVid(), tid, host != null ? host.getAdded() : null))
                    .setDisplayName(hostDto.getName())
                    .setName(hostDto.getName())
                    .setSourceType(VM_SERVER)
                    .setType(VM_SERVER)
                    .setEnvironment(ProtectionSourceDto.ENV.VME)
                    .setParentId(parentId)
                    .setParentName(parentName)
                    .setParentType(VM_SERVER)
                    .setPath(parentName + "/" + hostDto.getName());
        }
        return null;
    }

    @Override
    public ProtectionSourceDto getSourceInfo(String sourceVid) throws HypervisorCollectorServiceIntegrationException {
        try {
            // Any source that does not resolve to a VME virtual machine yields null rather than an
            // error.
            Identifiable sourceObject = (Identifiable) InventoryUtils.getExisting(gr, sourceVid);
            if (! (sourceObject instanceof VmeVirtualMachine)) {
                return null;
            }
            VmeVirtualMachine vm = (VmeVirtualMachine) sourceObject;
            // The host and cluster are reattached before their names are read; a VM whose host
            // reference is null makes host.getName() fail, and that failure is rethrown wrapped.
            VmeHost host = gr.reattach(vm.getHost());
            String path = host.getName() + "/" + vm.getName();
            // The cluster is optional: host "h1" and VM "vm1" give "h1/vm1", and a host in cluster
            // "c1" gives "c1/h1/vm1".
            if (host.getCluster() != null) {
                VmeCluster cluster = gr.reattach(host.getCluster());
                path= cluster.getName() + "/" + path;
            }
            // Only the added value and path are set; the caller gets no id, name or type from this
            // DTO.
            return new ProtectionSourceDto()
                    .setAdded(vm.getAdded())
                    .setPath(path);
        } catch (Throwable t) {
            throw new HypervisorCollectorServiceIntegrationException(t);
        }
    }
}
