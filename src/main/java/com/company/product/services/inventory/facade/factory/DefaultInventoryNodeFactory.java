/*
 * Turns domain objects into inventory tree nodes: each create overload takes one domain type plus
 * a fillInExtendedInfo flag and returns a node DTO, most of them carrying identifier, VID, name
 * and accessible/disabled flags plus type-specific fields. Several overloads consult injected
 * services for live state such as locks, repository capabilities, encryption and savepoint
 * metadata. Composite nodes call back into other overloads: job objects build child job object
 * nodes, backup objects and savepoints recurse into their children, and savepoint extended info
 * builds disk and NIC nodes. Only the BackupObject and Savepoint overloads act on
 * fillInExtendedInfo; nested disk, NIC and child job object nodes are always built with it false.
 * Where a lookup is wrapped in try/catch, the failure goes to alerter and the node is still built
 * with that field left at its default.
 */
package com.company.product.services.inventory.facade.factory;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.aws.inventory.model.AwsDeploymentInfoDto;
import com.company.product.api.hypervisors.nutanix.inventory.model.NutanixDeploymentInfoDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.inventory.model.ActivityNodeDto;
import com.company.product.api.services.inventory.model.AdDomainNodeDto;
import com.company.product.api.services.inventory.model.AdGroupNodeDto;
import com.company.product.api.services.inventory.model.BackupObjectExtendedNodeInfo;
import com.company.product.api.services.inventory.model.BackupObjectNode;
import com.company.product.api.services.inventory.model.BackupRepositoryNodeDto;
import com.company.product.api.services.inventory.model.CertificateNodeDto;
import com.company.product.api.services.inventory.model.ChildJobObjectNodeDto;
import com.company.product.api.services.inventory.model.CredentialNodeDto;
import com.company.product.api.services.inventory.model.GroupNodeDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.api.services.inventory.model.JobNodeDto;
import com.company.product.api.services.inventory.model.JobObjectNodeDto;
import com.company.product.api.services.inventory.model.RansomwareExclusionContainerNodeDto;
import com.company.product.api.services.inventory.model.RansomwareExclusionObjectNodeDto;
import com.company.product.api.services.inventory.model.RansomwareScanConfigurationNodeDto;
import com.company.product.api.services.inventory.model.SavepointDiskNode;
import com.company.product.api.services.inventory.model.SavepointExtendedNodeInfo;
import com.company.product.api.services.inventory.model.SavepointNicNode;
import com.company.product.api.services.inventory.model.SavepointNode;
import com.company.product.api.services.inventory.model.ScanServerNodeDto;
import com.company.product.api.services.inventory.model.SelfBackupNodeDto;
import com.company.product.api.services.inventory.model.TapeCartridgeNodeDto;
import com.company.product.api.services.inventory.model.TapeLibraryNodeDto;
import com.company.product.api.services.inventory.model.TapeLocationNodeDto;
import com.company.product.api.services.inventory.model.TapeMediaPoolNodeDto;
import com.company.product.api.services.inventory.model.TapeStandaloneDriveNodeDto;
import com.company.product.api.services.inventory.model.TenantNodeDto;
import com.company.product.api.services.inventory.model.TransporterHostNodeDto;
import com.company.product.api.services.inventory.model.TransporterPoolNodeDto;
import com.company.product.api.services.inventory.model.UserNodeDto;
import com.company.product.api.services.inventory.model.VirtualContainerNodeDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.hypervisors.nutanix.transporter.core.model.NutanixDeploymentInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.certificate.core.model.Certificate;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.hypervisor.interfaces.HypervisorTypeAware;
import com.company.product.services.hypervisor.interfaces.VmTemplateAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.services.inventory.interfaces.HasDescription;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.CheckNodeEncryptionStateResponse;
import com.company.product.services.job.management.core.call.GetSavepointMetadataInfoResponse;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.VirtualContainer;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.location.core.LocationManagementService;
import com.company.product.services.location.core.model.Location;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.tenant.model.TenantDraft;
import com.company.product.services.ransomware.configuration.core.model.RansomwareScanConfiguration;
import com.company.product.services.ransomware.exclusionitems.core.model.RansomwareExclusionContainer;
import com.company.product.services.ransomware.exclusionitems.core.model.RansomwareExclusionObject;
import com.company.product.services.ransomware.scanserver.core.model.ScanServer;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Nic;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.selfbackup.core.model.SelfBackupOptions;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.transporterPool.core.model.TransporterPool;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultInventoryNodeFactory extends AbstractInventoryNodeFactory {


    /**
     * Resolves a job object's target VID into a node so its name, accessibility and disabled state
     * can be copied onto the job object node.
     */
    @Autowired
    InventoryNodeService inventoryNodeService;

    /**
     * Supplies backup object storage VIDs, immutable and pending-removal savepoint flags, child
     * backup object lookups by UUID and per-object savepoint lists.
     */
    @Autowired
    BackupObjectService backupObjectService;

    /**
     * Answers repository-level questions used by the BackupRepository overload: SaaS capability of
     * the transporter and the direct-connect type.
     */
    @Autowired
    BackupService backupService;

    /**
     * Gives the lock state that decides whether a job node is shown as locked.
     */
    @Autowired
    private LockService lockService;

    @Autowired
    private DtoHelperService dtoHelperService;

    /**
     * Used for replication-from-backup checks, target storage VIDs, Azure page blob lookup and
     * savepoint metadata of backup objects.
     */
    @Autowired
    private JobService jobService;

    @Autowired
    private GenericResolver gr;

    /**
     * Only the ScanServer overload uses it, to check the malware detection licence property.
     */
    @Autowired
    private LicensingService licensingService;

    /**
     * Reports the encryption state of a backup object's savepoints, which fills four encryption
     * flags on the node.
     */
    @Autowired
    private SavepointEncryptionOptionsService savepointEncryptionOptionsService;

    /**
     * Maps repository coordinates to the location name known in the master tenant.
     */
    @Autowired
    private LocationManagementService locationManagementService;


    /**
     * A live tenant is accessible unless its state reports inaccessible, and disabled when its
     * state info is not enabled.
     */
    @Override
    protected InventoryNode create(Tenant tenant, boolean fillInExtendedInfo) {
        return new TenantNodeDto().setIdentifier(tenant.getId())
                .setVid(InventoryTypeService.toVid(tenant))
                .setName(tenant.getName())
                .setAccessible(!tenant.getStateInfo().getState().isInaccessible())
                .setDisabled(!tenant.getStateInfo().getEnabled());
    }

    /**
     * A tenant draft always yields a node that is both inaccessible and disabled, whatever the
     * draft holds.
     */
    @Override
    protected InventoryNode create(TenantDraft tenantDraft, boolean fillInExtendedInfo) {
        return new TenantNodeDto().setIdentifier(tenantDraft.getId())
                .setVid(InventoryTypeService.toVid(tenantDraft))
                .setName(tenantDraft.getName())
                .setAccessible(false)
                .setDisabled(true);
    }

    /**
     * Builds a job node from the job's own fields plus live data: lock state, replication source,
     * object count, target storages and encryption mode. Any extra exception from these service
     * calls propagates to the caller, except the replication check, which is caught.
     */
    @Override
    protected InventoryNode create(Job job, boolean fillInExtendedInfo) {

        LockedStatus lockedStatus = lockService.getLockedStatus(job);
        // Either kind of lock, exclusive or shared, marks the node as locked; lockReasons below
        // gives the detail from the same status.
        boolean isLocked = lockedStatus.isExclusive() || lockedStatus.isShared();

        // Stays false if the replication check throws, so the node is still built and only this
        // flag falls back.
        boolean isReplicationFromBackup = false;
        try {
            isReplicationFromBackup = jobService.isReplicationFromBackup(job);
        } catch (JobServiceException e) {
            alerter.error(e);
        }
        ApiConstants.TARGET_STORAGE_TYPE targetStorageType =
                DtoHelperService.convertTo(ApiConstants.TARGET_STORAGE_TYPE.class, job.getTargetStorageType());

        // Only whether the count is above zero is used, as the has-objects argument of the node
        // constructor.
        final int jobObjectCount = gr.getInstanceCount(JobObject.class, null, new Object[]{"job", job});

        Collection<ApiConstants.LOCK_REASON> lockReasons = dtoHelperService.getLockReasons(lockedStatus);

        // The same VID list feeds both the Azure page blob and the SaaS repository checks, so it
        // is fetched once.
        List<String> targetStorageVids = jobService.getTargetStorageVids(job);

        boolean hasAzurePageBlobRepository = hasAzurePageBlobRepository(job, targetStorageVids);

        boolean hasSaaSRepository = hasSaaSRepository(targetStorageVids);

        JobOptions.BACKUP_ENCRYPTION backupEncryptionMode = job.getJobOptions().getBackupEncryptionMode();
        // Encryption counts as used only when a mode is set and it is not NONE; a null mode gives
        // false.
        boolean isUsedBackupEncryption = backupEncryptionMode != null && backupEncryptionMode != JobOptions.BACKUP_ENCRYPTION.NONE;

        // The constructor arguments are positional, so their order must match JobNodeDto; the
        // running flag is derived from the status compared with RUNNING.
        return new JobNodeDto(job.getStatus().toString(),
                jobObjectCount > 0,
                isLocked,
                lockReasons,
                targetStorageType,
                isReplicationFromBackup,
                Job.STATUS.RUNNING == job.getStatus(),
                job.getLicensed(),
                hasAzurePageBlobRepository,
                hasSaaSRepository,
                isUsedBackupEncryption
        ).setIdentifier(job.getId())
                .setVid(InventoryTypeService.toVid(job))
                .setName(job.getName())
                .setHvType(job.getHvType().toString())
                .setSubType(InventoryTypeService.getSubType(job))
                .setAccessible(true)
                .setDisabled(!job.getEnabledForProcessing());
    }

    /**
     * Returns true at the first target VID whose type part names a backup repository and whose
     * repository type counts as SaaS. Null entries and VIDs of other types are skipped, a failing
     * repository lookup is passed to alerter and the loop moves on, and a null or empty list gives
     * false. For example, a list holding a non-repository VID and then a SaaS repository VID
     * returns true on the second entry.
     */
    public boolean hasSaaSRepository(List<String> targetStorageVids) {
        if (CollectionUtils.isNotNullAndNotEmpty(targetStorageVids)) {
            for (String targetStorageVid : targetStorageVids) {
                // The VID is parsed and its first part compared with the backup repository type
                // name; a null VID is skipped before parsing.
                if (targetStorageVid == null || !ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeName()
                        .equals(InventoryTypeService.fromVid(targetStorageVid).getOne())) {
                    continue;
                }
                try {
                    BackupRepository repository = InventoryUtils.getExisting(gr, targetStorageVid);
                    if (!BackupRepository.TYPE.isSaasRepository(repository.getType())) {
                        continue;
                    }
                    return true;
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
        return false;
    }

    /**
     * Prefers the flag stored on the job; only when it is null is the first Azure page blob
     * repository among the target VIDs looked up, and a non-null result means true.
     */
    private boolean hasAzurePageBlobRepository(Job job, List<String> targetStorageVids) {
        Boolean hasAzurePageBlobRepository = job.getHasAzurePageBlobRepository();
        if (hasAzurePageBlobRepository == null) {
            hasAzurePageBlobRepository = jobService.getFirstAzurePageBlobRepository(targetStorageVids) != null;
        }
        return hasAzurePageBlobRepository;
    }

    @Override
    protected InventoryNode create(ADDomain adDomain, boolean fillInExtendedInfo) {
        // AD domain nodes are always accessible and disabled only when the domain itself is.
        return new AdDomainNodeDto().setIdentifier(adDomain.getId())
                .setVid(InventoryTypeService.toVid(adDomain))
                .setName(adDomain.getName())
                .setAccessible(true)
                .setDisabled(adDomain.isDisabled());
    }

    @Override
    protected InventoryNode create(ADGroup group, boolean fillInExtendedInfo) {
        AdGroupNodeDto dto = new AdGroupNodeDto();
        // A group that already has a role is shown disabled; the owning domain's disabled state is
        // passed separately as disabledByParent.
        dto.setIdentifier(group.getId())
                .setVid(InventoryTypeService.toVid(group))
                .setName(group.getName())
                .setAccessible(true)
                .setDisabled(group.getRole() != null);
        dto.setDisabledByParent(group.getAdDomain().isDisabled());
        return dto;
    }

    @Override
    protected InventoryNode create(User user, boolean fillInExtendedInfo) {
        // The display name is the user's full name, and a user already holding a role is disabled.
        return new UserNodeDto().setIdentifier(user.getId())
                .setVid(InventoryTypeService.toVid(user))
                .setName(user.getFullName())
                .setAccessible(true)
                .setDisabled(user.getRole() != null);

    }

    /**
     * Builds a job object node around its resolved target node, copying the target's name,
     * accessibility, disabled state and, when present, a description from the source item. The
     * source item can be null; then no tooltip is set and the hypervisor type is parsed from the
     * source VID.
     */
    @Override
    protected InventoryNode create(JobObject jobObject, boolean fillInExtendedInfo) {
        Identifiable sourceItem = InventoryUtils.get(gr, jobObject.getSourceVid());

        final String targetVid = jobObject.getTargetVid();
        InventoryNode targetNode = null;
        List<InventoryNode> childJobObjectNodeDtos = null;
        ApiConstants.TARGET_STORAGE_TYPE targetStorageType =
                DtoHelperService.convertTo(ApiConstants.TARGET_STORAGE_TYPE.class, jobObject.getJob().getTargetStorageType());

        // Child nodes are built only for a non-empty child list and always without extended info,
        // so a job object with no children keeps a null children list.
        if (jobObject.getChildren() != null && !jobObject.getChildren().isEmpty()) {
            childJobObjectNodeDtos = new ArrayList<>();
            for (ChildJobObject childJobObject : jobObject.getChildren()) {
                childJobObjectNodeDtos.add(create(childJobObject, false));
            }
        }

        // Without a target VID there is no target node; the node is then not replicable and counts
        // as accessible.
        if (targetVid != null) {
            try {
                // Only the first element of the returned array is used; if the collector throws,
                // the target stays null and the node is still built.
                targetNode = inventoryNodeService.get(false, targetVid)[0];
            } catch (InventoryCollectorException e) {
                alerter.error(e);
            }
        }

        JobObjectNodeDto node = new JobObjectNodeDto(targetNode, targetStorageType);
        if (childJobObjectNodeDtos != null) {
            node.setChildren(childJobObjectNodeDtos);
        }

        // A missing target node means accessible, while disabled needs an actual InventoryNodeImpl
        // target that reports disabled.
        boolean accessible = targetNode == null || ((InventoryNodeImpl) targetNode).isAccessible();
        boolean disabled = targetNode instanceof InventoryNodeImpl && ((InventoryNodeImpl) targetNode).isDisabled();

        String tooltip = resolveJobObjectTooltip(sourceItem);
        if (tooltip != null) {
            node.setDescription(tooltip);
            // The same description is also written onto the target node, so both nodes show one
            // tooltip.
            if (targetNode instanceof InventoryNodeImpl) {
                ((InventoryNodeImpl) targetNode).setDescription(tooltip);
            }
        }

        boolean isTemplate = false;
        // Only sources implementing VmTemplateAware can set the template flag; anything else,
        // including null, leaves it false.
        if (sourceItem instanceof VmTemplateAware) {
            isTemplate = ((VmTemplateAware) sourceItem).isVmTemplate();
        }

        final String hvType;

        // A source that knows its hypervisor type is asked directly; otherwise the type is read
        // from the parsed source VID.
        if (sourceItem instanceof HypervisorTypeAware) {
            hvType = ((HypervisorTypeAware) sourceItem).getHvType().toString();
        } else {
            hvType = InventoryTypeService.getTypeInfoFromVid(jobObject.getSourceVid()).getHvType().toString();
        }

        // Replicable is true exactly when a target VID is stored on the job object.
        return node

                .setVmTemplate(isTemplate)
                .setSourceVid(jobObject.getSourceVid())
                .setIdentifier(jobObject.getId())
                .setVid(InventoryTypeService.toVid(jobObject))
                .setName(resolveJobObjectName(jobObject.getName(), targetNode))
                .setSubType(InventoryTypeService.getSubType(jobObject))
                .setAccessible(accessible)
                .setDisabled(disabled)
                .setReplicable(targetVid != null)
                .setHvType(hvType);
    }

    /**
     * The live target node's name wins when it is not blank; otherwise the persisted name is kept.
     * A target node named with only spaces therefore yields the persisted name.
     */
    private static String resolveJobObjectName(String persistedTargetName, InventoryNode targetNode) {
        if (targetNode != null && !StringUtils.isBlank(targetNode.getName())) {
            return targetNode.getName();
        }
        return persistedTargetName;
    }

    /**
     * Returns the source item's description only when the item implements HasDescription and the
     * text is not blank; every other case, null source included, gives null.
     */
    private static String resolveJobObjectTooltip(Identifiable sourceItem) {
        if (sourceItem == null) {
            return null;
        }
        if (sourceItem instanceof HasDescription) {
            String v = ((HasDescription) sourceItem).getDescription();
            if (!StringUtils.isBlank(v)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Mirrors the job object overload for a child: same target lookup and accessible/disabled
     * rules, but no children, tooltip or template flag, and the hypervisor type always comes from
     * the source VID.
     */
    @Override
    protected InventoryNode create(ChildJobObject childJobObject, boolean fillInExtendedInfo) {
        final String targetVid = childJobObject.getTargetVid();
        ApiConstants.TARGET_STORAGE_TYPE targetStorageType =
                DtoHelperService.convertTo(ApiConstants.TARGET_STORAGE_TYPE.class, childJobObject.getJob().getTargetStorageType());
        InventoryNode targetNode = null;
        if (targetVid != null) {
            try {
                targetNode = inventoryNodeService.get(false, targetVid)[0];
            } catch (InventoryCollectorException e) {
                alerter.error(e);
            }
        }

        ChildJobObjectNodeDto node = new ChildJobObjectNodeDto(targetNode, targetStorageType);

        boolean accessible = targetNode == null || ((InventoryNodeImpl) targetNode).isAccessible();
        boolean disabled = targetNode instanceof InventoryNodeImpl && ((InventoryNodeImpl) targetNode).isDisabled();

        return node
                .setSourceVid(childJobObject.getSourceVid())
                .setIdentifier(childJobObject.getId())
                .setVid(InventoryTypeService.toVid(childJobObject))
                .setName(resolveJobObjectName(childJobObject.getName(), targetNode))
                .setSubType(InventoryTypeService.getSubType(childJobObject))
                .setAccessible(accessible)
                .setDisabled(disabled)
                .setReplicable(targetVid != null)
                .setHvType(InventoryTypeService.getTypeInfoFromVid(childJobObject.getSourceVid()).getHvType().toString());
    }

    @Override
    protected InventoryNode create(Group group, boolean fillInExtendedInfo) {
        // Group nodes are always accessible and never disabled.
        return new GroupNodeDto().setIdentifier(group.getId())
                .setVid(InventoryTypeService.toVid(group))
                .setName(group.getName())
                .setAccessible(true)
                .setDisabled(false);
    }

    /**
     * Builds a transporter host node with platform-specific deployment info, capabilities,
     * supported hypervisor types and, for VMware, the host and cluster VIDs of the backing VM.
     */
    protected InventoryNode create(TransporterHost th, boolean fillInExtendedInfo) {
        TransporterHostNodeDto transporterHostNodeDto = new TransporterHostNodeDto();

        // Only AWS and Nutanix hosts get deployment info here; any other type leaves both fields
        // unset.
        if (TransporterHost.TYPE.AWS.equals(th.getType())) {
            transporterHostNodeDto.setAwsDeploymentInfo(createAwsDeploymentInfoDto(th));

        } else if (TransporterHost.TYPE.NUTANIX.equals(th.getType())) {
            transporterHostNodeDto.setNutanixDeploymentInfo(createNutanixDeploymentInfoDto(th));
        }

        transporterHostNodeDto.setCapabilities(dtoHelperService.getTransporterCapsMap(th));
        transporterHostNodeDto.setIsProxyTransporter(th.getIsProxyTransporter());
        transporterHostNodeDto.setTypeTransporter(th.getType().name());

        // The converted collection is copied into a new list before it is set on the node.
        List<ApiConstants.HvType> supportedHvTypes =
                new ArrayList<>(DtoHelperService.convertTo(ApiConstants.HvType.class, th.getSupportedHvTypes()));
        // Any exception while walking the VMware VM, host and cluster is sent to alerter with its
        // message, and the node is returned without the host or cluster VIDs.
        try {
            if (th.getVmwareDeploymentInfo() != null) {
                VmwareDeploymentInfo vmwareDeploymentInfo = th.getVmwareDeploymentInfo();
                if (vmwareDeploymentInfo.getVm() != null && vmwareDeploymentInfo.getVm().getHost() != null) {
                    EsxHost esxHost = vmwareDeploymentInfo.getVm().getHost();
                    transporterHostNodeDto.setHostVid(InventoryTypeService.toVid(esxHost));
                    // The cluster VID is set only when the ESX host belongs to a cluster; a
                    // standalone host gets a host VID alone.
                    if (esxHost.getCluster() != null) {
                        transporterHostNodeDto.setClusterVid(InventoryTypeService.toVid(esxHost.getCluster()));
                    }
                }
            }
        } catch (Exception e) {
            alerter.error("Transporter set hostVid - clusterVid: " + e.getMessage());
        }

        return transporterHostNodeDto
                .setIsLocal(th.getLocal())
                .setNasTransporter(DeployUtils.isNasTransporter(th.getRuntimeInfo().getVersion()) || th.getRuntimeInfo().isFreeBsd())
                .setSupportedHvTypes(supportedHvTypes)
                .setIdentifier(th.getId())
                .setVid(InventoryTypeService.toVid(th))
                .setName(th.getName())
                .setAccessible(th.isAccessible())
                .setDisabled(!th.isAccessible());
    }

    /**
     * With no Nutanix deployment info the DTO is still created, with a null cluster VID.
     */
    private NutanixDeploymentInfoDto createNutanixDeploymentInfoDto(TransporterHost th) {
        NutanixDeploymentInfo deploymentInfo = th.getNutanixDeploymentInfo();

        return new NutanixDeploymentInfoDto()
                .setClusterVid(deploymentInfo == null ? null : InventoryTypeService.toVid(deploymentInfo.getCluster()));

    }

    /**
     * Each step of the info, EC2 instance and region chain may be null; a null at any step leaves
     * the region VID null, and the Windows platform flag is null only when the deployment info is.
     */
    private AwsDeploymentInfoDto createAwsDeploymentInfoDto(TransporterHost th) {
        AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();
        Ec2Instance ec2Instance = deploymentInfo == null ? null : deploymentInfo.getEc2Instance();
        Region region = ec2Instance == null ? null : ec2Instance.getRegion();

        return new AwsDeploymentInfoDto()
                .setRegionVid(region == null ? null : InventoryTypeService.toVid(region))
                .setIsWindowsPlatform(deploymentInfo == null ? null : deploymentInfo.getIsWindowsPlatform());
    }


    /**
     * Builds a backup repository node from stored state plus service lookups for SaaS capability,
     * direct-connect type, the master-tenant location name and, for job repositories, a sibling
     * count.
     */
    @Override
    protected InventoryNode create(BackupRepository br, boolean fillInExtendedInfo) {

        final boolean transporterHasSaasCapability = backupService.isTransporterHasSaasCapability(br);

        int totalJobRepository = 0;
        // The count is gathered only for repositories reporting isFiJobRepository; all others pass
        // 0.
        if (br.isFiJobRepository()) {
            totalJobRepository = gr.getInstanceCount(BackupRepository.class, null, new Object[]{"federatedRepositoryId", br.getId()});
            // One is taken off a positive count: three repositories with this
            // federatedRepositoryId give 2, while 0 stays 0 so the value never goes negative.
            totalJobRepository = totalJobRepository > 0 ? (totalJobRepository - 1) : totalJobRepository;
        }

        TransporterHost.DIRECT_CONNECT_TYPE directConnectType = backupService.getDirectConnectTypeFromRepository(br);

        String masterLocationName = null;
        Location location = br.getLocation();
        // A master location name is set only when locations are enabled, the repository has one,
        // the master tenant knows a name at the same coordinates, and that name differs from the
        // local one. A local name equal to the master name leaves it null.
        if (BooleanUtils.isTrue(br.getEnableLocation()) && location != null) {
            String locationNameInMasterTenant =
                    locationManagementService.getLocationNameInMasterTenant(location.getLatitude(), location.getLongitude());
            if (locationNameInMasterTenant != null && !location.getName().equals(locationNameInMasterTenant)) {
                masterLocationName = locationNameInMasterTenant;
            }
        }

        // The constructor arguments are positional and must keep this order; a missing stats
        // object counts as zero backups and a missing transporter host gives a null VID.
        return new BackupRepositoryNodeDto(br.getFreeSpace(),
                br.getCapacity(),
                br.getStats() == null ? 0L : br.getStats().getBackupCount(),
                br.getTransporterHost() == null ? null : InventoryTypeService.toVid(br.getTransporterHost()),
                DtoHelperService.convertTo(BackupRepositoryDto.DATA_STORAGE_TYPE.class, br.getDataStorageType()),
                br.getStateInfo().getAttached(),
                br.getState().toString(),
                DtoHelperService.convertTo(BackupRepositoryDto.TYPE.class, br.getType()),
                br.getMasterTenantVid(),
                br.isImmutableObjectLockSupported(),
                br.getEncryption(),
                br.isFederatedRepository(),
                DtoHelperService.convertTo(BackupRepositoryDto.AZURE_BLOB_TYPE.class, br.getAzureBlobType()),
                transporterHasSaasCapability,
                directConnectType != null ? DtoHelperService.convertTo(TransporterHostDto.DIRECT_CONNECT_TYPE.class, directConnectType) : null,
                br.getBackupImmutabilitySupport(),
                masterLocationName,
                totalJobRepository,
                DtoHelperService.convertTo(BackupRepositoryDto.S3_STORAGE_CLASS.class, br.getS3StorageClass())
        ).setIdentifier(br.getId())
                .setVid(InventoryTypeService.toVid(br))
                .setName(br.getName())
                .setAccessible(br.isAccessible())
                .setDisabled(!br.isAccessible() || !br.getStateInfo().getLicensed() || !br.getStateInfo().getAttached() || br.isNotReadyForUse())
                .setSubType(InventoryTypeService.getSubType(br));
    }

    @Override
    protected InventoryNode create(TapeDrive drive, boolean fillInExtendedInfo) {
        // Accessible follows the online state while disabled follows accessibility, so a drive can
        // be online yet disabled.
        return new TapeStandaloneDriveNodeDto(InventoryTypeService.toVid(drive.getAssignedTransporter()), 0L)
                .setIdentifier(drive.getId())
                .setVid(InventoryTypeService.toVid(drive))
                .setName(drive.getName())
                .setAccessible(drive.isOnline())
                .setDisabled(!drive.isAccessible());
    }

    @Override
    protected InventoryNode create(TapeLibrary tapeLibrary, boolean fillInExtendedInfo) {
        // Uses the same split as tape drives: online decides accessible and accessibility decides
        // disabled.
        return new TapeLibraryNodeDto(InventoryTypeService.toVid(tapeLibrary.getAssignedTransporter()), 0L)
                .setIdentifier(tapeLibrary.getId())
                .setVid(InventoryTypeService.toVid(tapeLibrary))
                .setName(tapeLibrary.getName())
                .setAccessible(tapeLibrary.isOnline())
                .setDisabled(!tapeLibrary.isAccessible());
    }

    @Override
    protected InventoryNode create(TapeLocation tapeLocation, boolean fillInExtendedInfo) {
        // Tape locations are always accessible and enabled.
        return new TapeLocationNodeDto(0L)
                .setIdentifier(tapeLocation.getId())
                .setVid(InventoryTypeService.toVid(tapeLocation))
                .setName(tapeLocation.getName())
                .setAccessible(true)
                .setDisabled(false);
    }

    @Override
    protected InventoryNode create(TapeMediaPool tapeMediaPool, boolean fillInExtendedInfo) {
        // Tape media pools are always accessible and enabled.
        return new TapeMediaPoolNodeDto(0L)
                .setIdentifier(tapeMediaPool.getId())
                .setVid(InventoryTypeService.toVid(tapeMediaPool))
                .setName(tapeMediaPool.getName())
                .setAccessible(true)
                .setDisabled(false);
    }

    @Override
    protected InventoryNode create(TapeCartridge tapeCartridge, boolean fillInExtendedInfo) {
        // Accessible and disabled both follow the cartridge's accessibility, so they always
        // disagree.
        return new TapeCartridgeNodeDto(0L)
                .setIdentifier(tapeCartridge.getId())
                .setVid(InventoryTypeService.toVid(tapeCartridge))
                .setName(CommonUtils.getNoneOnEmptyName(tapeCartridge))
                .setAccessible(tapeCartridge.isAccessible())
                .setDisabled(!tapeCartridge.isAccessible());
    }

    /**
     * Detachment is checked first, so a detached repository that is also awaiting import approval
     * reports DETACH; a repository with neither condition gives null.
     */
    ApiConstants.BACKUP_REPOSITORY_DISABLED_REASON resolveBackupObjectDisabledReason(BackupRepository br) {
        if (!br.getStateInfo().getAttached()) {
            return ApiConstants.BACKUP_REPOSITORY_DISABLED_REASON.DETACH;
        }

        if (br.isImportApprovalPending()) {
            return ApiConstants.BACKUP_REPOSITORY_DISABLED_REASON.IMPORT_NOT_CONFIRMED;
        }
        return null;
    }

    /**
     * The repository name is returned only for IMPORT_NOT_CONFIRMED; for DETACH or null the name
     * stays null.
     */
    String resolveDisabledRepositoryName(BackupRepository br, ApiConstants.BACKUP_REPOSITORY_DISABLED_REASON reason) {
        return ApiConstants.BACKUP_REPOSITORY_DISABLED_REASON.IMPORT_NOT_CONFIRMED == reason ? br.getName() : null;
    }

    /**
     * Builds a backup object node from repository state, savepoint flags, encryption state and
     * savepoint metadata, with child backup object nodes taken from the last savepoint. With
     * fillInExtendedInfo it also adds extended info for the latest savepoint and the latest one
     * with a root disk.
     */
    @Override
    protected InventoryNode create(BackupObject bo, boolean fillInExtendedInfo) {
        String storageVid = null;
        ApiConstants.REPOSITORY_DATA_STORAGE_TYPE repositoryDataStorageType = null;
        try {
            // A failure here is passed to alerter and leaves the storage VID null on both the node
            // and its extended info.
            storageVid = backupObjectService.getStorageVid(bo);
        } catch (BackupObjectServiceException e) {
            alerter.error(e);
        }
        boolean disabledByParent = false;

        ApiConstants.BACKUP_REPOSITORY_DISABLED_REASON disabledReason = null;
        String repositoryName = null;

        boolean hasImmutableSavepoint = backupObjectService.hasImmutableSavepoint(bo);
        boolean hasPendingRemovalSavepoint = backupObjectService.hasPendingRemovalSavepoint(bo);

        List<InventoryNode> childBoForLastSp = null;

        try {
            BackupRepository br = null;
            if (bo.getRepository() != null) {
                // The repository goes through reattach before use; when it comes back null, the
                // repository fields stay at their defaults and children are looked up by UUID
                // alone.
                br = gr.reattach(bo.getRepository());
                if (br != null) {
                    repositoryDataStorageType =
                            DtoHelperService.convertTo(ApiConstants.REPOSITORY_DATA_STORAGE_TYPE.class, br.getDataStorageType());
                    // The backup object's own accessibility is folded in here, so an inaccessible
                    // object is disabled even on a healthy repository.
                    disabledByParent = !bo.isAccessible()
                            || !br.getStateInfo().getLicensed()
                            || !br.getStateInfo().getAttached()
                            || br.isNotReadyForUse();
                    disabledReason = resolveBackupObjectDisabledReason(br);
                    repositoryName = resolveDisabledRepositoryName(br, disabledReason);
                }
            }
            Savepoint lastSavepoint = bo.getLastSavepoint();
            List<String> childBoUuidList = null;
            // Child UUIDs come from the integration registered for the object's hypervisor type
            // and are read only when a last savepoint exists.
            if (lastSavepoint != null) {
                SavepointProcessingIntegration integration =
                        integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(bo.getHvType());
                childBoUuidList = integration.getChildBackupObjectUuidsFromSavepoint(lastSavepoint);
            }

            if (childBoUuidList != null && !childBoUuidList.isEmpty()) {
                childBoForLastSp = new ArrayList<>();
                for (String childBoUuid : childBoUuidList) {
                    BackupObject childBo = null;
                    // With a repository known, a child is matched by UUID within that repository;
                    // without one, by UUID alone. Children not found are skipped.
                    if (br == null) {
                        childBo = backupObjectService.getByUuid(childBoUuid);
                    } else {
                        childBo = backupObjectService.getBoByUuidAndRepository(childBoUuid, br);
                    }
                    if (childBo != null) {
                        // Recursion passes the same fillInExtendedInfo flag, so each child builds
                        // its own children and extended info the same way.
                        childBoForLastSp.add(this.create(childBo, fillInExtendedInfo));
                    }
                }
            }
        } catch (BackupObjectServiceException e) {
            alerter.error(e);
        }

        // One response fills all four encryption flags below, so the savepoints are checked once
        // per backup object.
        final CheckNodeEncryptionStateResponse checkResponse = savepointEncryptionOptionsService.checkEncryptedSavepointsState(bo.getId());
        BackupObjectNode node =
                (BackupObjectNode) new BackupObjectNode()
                        .setHasRootDisk(bo.hasRootDisk())
                        .setStorageVid(storageVid)
                        .setRepositoryDataStorageType(repositoryDataStorageType)
                        .setDisabledReason(disabledReason)
                        .setRepositoryName(repositoryName)
                        .setSourceType(bo.getSourceType().toString())
                        .setHasImmutableSavepoint(hasImmutableSavepoint)
                        .setHasPendingRemovalSavepoint(hasPendingRemovalSavepoint)
                        .setHasInvalidEncryptedSavepoint(checkResponse.hasInvalidEncryptedSavepoint())
                        .setAllSavepointsEncrypted(checkResponse.areAllEncryptedSavepoints())
                        .setHasEncryptedSavepoint(checkResponse.hasEncryptedSavepoint())
                        .setLatestSavepointEncrypted(checkResponse.hasLatestSavepointEncrypted())
                        .setSavepointCount(bo.getSavepoints().size())
                        .setIsChild(bo.isChild())
                        .setUuid(bo.getUuid())
                        .setChildBackupObjectUuids(bo.getChildBackupObjectUuids())
                        .setIsVmTemplate(bo.isVmTemplate())
                        .setSubType(bo.getSubType())
                        .setIdentifier(bo.getId())
                        .setVid(InventoryTypeService.toVid(bo))
                        .setName(bo.getName())
                        .setHvType(bo.getHvType().toString())
                        .setAccessible(bo.isAccessible())
                        .setDisabled(disabledByParent);

        // The metadata is applied after the node is built, so its template flag replaces the one
        // taken from the backup object.
        GetSavepointMetadataInfoResponse response = jobService.getSavepointMetadataInfo(bo);

        // The EMPTY response is compared by reference; when it is returned, job name, job UUID,
        // CPU architecture and OS stay unset.
        if (response != GetSavepointMetadataInfoResponse.EMPTY) {
            node.setJobName(response.getJobName())
                    .setJobUuid(response.getJobUuid())
                    .setIsVmTemplate(response.isTemplate())
                    .setCpuArchitecture(response.getCpuArchitecture())
                    .setOs(response.getOs());
        }

        if (childBoForLastSp != null) {
            node.setChildren(childBoForLastSp);
        }


        if (fillInExtendedInfo) {
            Savepoint sp = bo.getLastSavepoint();
            // For physical sources the latest savepoint is also used as the root-disk savepoint;
            // other types ask for the latest savepoint that has a root disk.
            Savepoint spHasRootDisk = bo.getHvType() == CommonConstants.HvType.PHYSICAL ? sp : bo.getLastSavepointHasRootDisk();
            // The root-disk savepoint's extended info is built once and reused; when the object is
            // physical this duplicates the latest savepoint info below.
            SavepointExtendedNodeInfo savepointExtendedNodeInfo = spHasRootDisk == null ? null : createSavepointExtendedInfo(spHasRootDisk);

            BackupObjectExtendedNodeInfo info = new BackupObjectExtendedNodeInfo()
                    .setStorageVid(storageVid)
                    .setUuid(bo.getUuid())
                    .setHwUuid(sp != null ? sp.getHwUuid() : null)
                    .setLatestSavepointVid(sp != null ? InventoryTypeService.toVid(sp) : null)
                    .setLatestSavepointInfo(sp != null ? createSavepointExtendedInfo(sp) : null)
                    .setLatestSavepointHasRootDiskVid(spHasRootDisk != null ? InventoryTypeService.toVid(spHasRootDisk) : null)
                    .setLatestSavepointHasRootDiskInfo(savepointExtendedNodeInfo);

            node.setExtendedInfo(info);
        }


        return node;
    }

    /**
     * Builds a savepoint node that is accessible unless corrupted and never disabled, with child
     * savepoint nodes drawn from the owning backup object's children and, on request, extended
     * hardware info.
     */
    @Override
    protected InventoryNode create(Savepoint sp, boolean fillInExtendedInfo) {
        SavepointNode node = (SavepointNode) new SavepointNode()
                .setIdentifier(sp.getId())
                .setVid(InventoryTypeService.toVid(sp))
                .setName(sp.getName())
                .setAccessible(!sp.isCorrupted())
                .setDisabled(false);

        List<InventoryNode> childSpNodes = null;
        try {
            // No backup object savepoint id means no owner lookup and no child nodes.
            BackupObject bo = sp.getBackupObjectSavepointId() == null ?
                    null : gr.get(BackupObject.class, sp.getBackupObjectSavepointId());
            if (bo != null && !bo.getChildBackupObjectUuidList().isEmpty()) {
                SavepointProcessingIntegration integration =
                        integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(bo.getHvType());
                // The child savepoint UUIDs come from the integration registered for the owner's
                // hypervisor type; an empty or null list leaves the node without children.
                List<String> savepointUuidList = integration.getChildSavepointUuidsFromSavepoint(sp);
                if (savepointUuidList != null && !savepointUuidList.isEmpty()) {
                    childSpNodes = new ArrayList<>();
                    BackupRepository br =
                            gr.reattach(bo.getRepository());
                    // Iterates the owner's child backup object UUIDs, resolving each within the
                    // reattached repository when there is one, else by UUID alone.
                    for (String uuid : bo.getChildBackupObjectUuidList()) {
                        BackupObject childBo = null;
                        if (br == null) {
                            childBo = backupObjectService.getByUuid(uuid);
                        } else {
                            childBo = backupObjectService.getBoByUuidAndRepository(uuid, br);
                        }
                        if (childBo != null) {
                            List<Savepoint> savepoints = backupObjectService.getSavepoints(childBo);
                            if (savepoints != null && !savepoints.isEmpty()) {
                                for (Savepoint childSp : savepoints) {
                                    // Only the first savepoint of each child backup object whose
                                    // UUID is in the list becomes a node, and the break stops the
                                    // scan there.
                                    if (savepointUuidList.contains(childSp.getUuid())) {
                                        // Recursion keeps the fillInExtendedInfo flag, so child
                                        // savepoint nodes get extended info exactly when the
                                        // parent does.
                                        childSpNodes.add(this.create(childSp, fillInExtendedInfo));
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (BackupObjectServiceException e) {
            alerter.error(e);
        }

        if (childSpNodes != null) {
            node.setChildren(childSpNodes);
        }

        if (fillInExtendedInfo) {
            node.setExtendedInfo(createSavepointExtendedInfo(sp));
        }

        return node;
    }

    /**
     * Builds hardware and network details of a savepoint, including disk and NIC nodes and a total
     * size in kilobytes.
     */
    private SavepointExtendedNodeInfo createSavepointExtendedInfo(Savepoint sp) {
        long size = 0;

        SavepointExtendedNodeInfo info = 
                new SavepointExtendedNodeInfo()
                        .setCpu(sp.getCoreCount())
                        .setCoreCountPerSocket(sp.getCoreCountPerSocket() != null ? sp.getCoreCountPerSocket() : sp.getCoreCount())
                        .setMemorySize(sp.getMemorySize())
                        .setVersion(sp.getHwVersion())
                        .setSize(size)
                        .setHwUuid(sp.getHwUuid());

        // Generation is set only for a non-empty value and is otherwise left at its default.
        if (StringUtils.isNotEmpty(sp.getVmGeneration())) {
            info.setGeneration(sp.getVmGeneration());
        }


        SavepointDiskNode[] disks;
        SavepointNicNode[] nics;
        // The arrays are handed to the info object while still empty and filled by index below,
        // sized from the disk and NIC lists.
        info.setDisks(disks = new SavepointDiskNode[sp.getVirtualDisks().size()])
                .setNics(nics = new SavepointNicNode[sp.getVirtualNics().size()])
                .setVirtualizationType(sp.getVirtualizationType())
                .setInstanceType(sp.getInstanceType())
                .setVpcId(sp.getVpcId())
                .setVpcCidrBlock(sp.getVpcCidrBlock())
                .setSubnetId(sp.getSubnetId())
                .setSubnetCidrBlock(sp.getSubnetCidrBlock())
                .setAvailabilityZoneId(sp.getAvailabilityZoneId())
                .setSecurityGroupIds(sp.getSecurityGroupIds())
                .setHasRootDisk(sp.hasRootDisk());

        List<Disk> virtualDisks = sp.getVirtualDisks();
        for (int i = 0; i < virtualDisks.size(); i++) {
            Disk disk = virtualDisks.get(i);
            // Disk nodes are always built without extended info; the cast holds because the Disk
            // overload returns a SavepointDiskNode.
            disks[i] = (SavepointDiskNode) this.create(disk, false);
            // Sizes add up in kilobytes: disks of 1024 and 2048 KB give 3072.
            size += disk.getCapacityInKb();
        }

        // The full savepoint size is used only when the disks sum to zero and a positive full size
        // is stored; otherwise the disk total stands.
        if (size == 0 && sp.getFullSize() != null && sp.getFullSize() > 0) {
            size = sp.getFullSizeInKb();
        }

        // The first setSize above stored 0; this call writes the computed total.
        info.setSize(size);

        List<Nic> virtualNics = sp.getVirtualNics();
        for (int i = 0; i < virtualNics.size(); i++) {
            Nic nic = virtualNics.get(i);
            // NIC nodes are built without extended info; the cast relies on the Nic overload
            // returning a SavepointNicNode.
            nics[i] = (SavepointNicNode) this.create(nic, false);
        }
        return info;
    }

    @Override
    protected InventoryNode create(Disk disk, boolean fillInExtendedInfo) {
        // Allocated is filled with the disk capacity, so both show the same kilobyte value, and
        // every disk node is marked processable and replicable.
        return new SavepointDiskNode()
                .setDiskIdentifier(disk.getDiskIdentifier())
                .setIsRoot(disk.getIsRoot())
                .setControllerType(disk.getControllerType())
                .setIsBoot(disk.getIsBoot())
                .setStorageVid(disk.getStorageVid())
                .setStoragePath(disk.getStoragePath())
                .setCanBeProcessed(true)
                .setCapacity(disk.getCapacityInKb())
                .setAllocated(disk.getCapacityInKb())
                .setName(disk.getName())
                .setIdentifier(disk.getId())
                .setVid(InventoryTypeService.toVid(disk))
                .setReplicable(true);
    }

    @Override
    protected InventoryNode create(Nic nic, boolean fillInExtendedInfo) {
        // Copies the NIC's network fields one to one and marks the node processable; no accessible
        // or disabled flag is set.
        return new SavepointNicNode()
                .setNetworkInterfaceId(nic.getNetworkInterfaceId())
                .setAvailabilityZoneId(nic.getAvailabilityZoneId())
                .setSecurityGroupIds(nic.getSecurityGroupIds())
                .setSubnetId(nic.getSubnetId())
                .setVpcId(nic.getVpcId())
                .setPrimaryIp(nic.getPrimaryIp())
                .setNicIdentifier(nic.getNicIdentifier())
                .setCanBeProcessed(true)
                .setNetworkVid(nic.getNetworkVid())
                .setName(nic.getName())
                .setIdentifier(nic.getId())
                .setVid(InventoryTypeService.toVid(nic));
    }

    @Override
    protected InventoryNode create(Credential credential, boolean fillInExtendedInfo) {
        // The credential type is converted to the API enum and passed to the constructor, and the
        // description is carried over.
        return new CredentialNodeDto(
                DtoHelperService.convertTo(ApiConstants.CREDENTIAL_TYPE.class, credential.getType()))
                .setIdentifier(credential.getId())
                .setVid(InventoryTypeService.toVid(credential))
                .setName(credential.getName())
                .setDescription(credential.getDescription())
                .setSubType(InventoryTypeService.getSubType(credential));
    }

    @Override
    protected InventoryNode create(Certificate certificate, boolean fillInExtendedInfo) {
        return new CertificateNodeDto().setIdentifier(certificate.getId())
                .setVid(InventoryTypeService.toVid(certificate))
                .setName(certificate.getName())
                .setDescription(certificate.getDescription());
    }

    @Override
    protected InventoryNode create(VirtualContainer virtualContainer, boolean fillInExtendedInfo) {
        // The name comes from a localized resource key, so every virtual container node shows the
        // same label.
        return new VirtualContainerNodeDto().setIdentifier(virtualContainer.getId())
                .setVid(InventoryTypeService.toVid(virtualContainer))
                .setName(Lang.get("name.vm.container.policy"))
                .setSubType(InventoryTypeService.getSubType(virtualContainer));
    }

    @Override
    protected InventoryNode create(ScanServer scanServer, boolean fillInExtendedInfo) {
        // Checked on each call, so a licence change affects the next node built.
        boolean canUseMalwareDetection = licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_MALWARE_DETECTION, false);
        // The node is disabled when running as the master tenant in multitenancy mode or when
        // malware detection is not licensed.
        boolean isMasterTenantEnabled = MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant();
        return new ScanServerNodeDto().setIdentifier(scanServer.getId())
                .setName(scanServer.getName())
                .setVid(InventoryTypeService.toVid(scanServer))
                .setDisabled(isMasterTenantEnabled || !canUseMalwareDetection);
    }

    @Override
    protected InventoryNode create(SelfBackupOptions selfBackupOptions, boolean fillInExtendedInfo) {
        // Self-backup nodes use a localized title and are always disabled.
        return new SelfBackupNodeDto()
                .setIdentifier(selfBackupOptions.getId())
                .setName(Lang.get("selfbackup.title"))
                .setVid(InventoryTypeService.toVid(selfBackupOptions)).setDisabled(true);
    }

    @Override
    protected InventoryNode create(TransporterPool transporterPool, boolean fillInExtendedInfo) {
        // No identifier is set; the node carries only VID, name and description.
        return new TransporterPoolNodeDto()
                .setVid(InventoryTypeService.toVid(transporterPool))
                .setName(transporterPool.getName())
                .setDescription(transporterPool.getDescription());
    }

    @Override
    protected InventoryNode create(RansomwareExclusionObject exclusionObject, boolean fillInExtendedInfo) {
        // Exclusion objects are disabled only in the master tenant under multitenancy, and share
        // one localized name.
        boolean isMasterTenantEnabled = MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant();
        return new RansomwareExclusionObjectNodeDto()
                .setIdentifier(exclusionObject.getId())
                .setName(Lang.get("common.type.ransomware.exclusion.item"))
                .setVid(InventoryTypeService.toVid(exclusionObject))
                .setDisabled(isMasterTenantEnabled);
    }

    @Override
    protected InventoryNode create(RansomwareExclusionContainer exclusionContainer, boolean fillInExtendedInfo) {
        // Uses the same master-tenant rule and localized name as exclusion objects.
        boolean isMasterTenantEnabled = MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant();
        return new RansomwareExclusionContainerNodeDto()
                .setIdentifier(exclusionContainer.getId())
                .setName(Lang.get("common.type.ransomware.exclusion.item"))
                .setVid(InventoryTypeService.toVid(exclusionContainer))
                .setDisabled(isMasterTenantEnabled);
    }

    @Override
    protected InventoryNode create(Activity activity, boolean fillInExtendedInfo) {
        // The activity's type string becomes the node subtype.
        return new ActivityNodeDto()
                .setIdentifier(activity.getId())
                .setName(activity.getName())
                .setVid(InventoryTypeService.toVid(activity))
                .setSubType(activity.getType().toString());
    }

    @Override
    protected InventoryNode create(RansomwareScanConfiguration rswScanConfiguration, boolean fillInExtendedInfo) {
        // A scan configuration that is not enabled yields a disabled node.
        return new RansomwareScanConfigurationNodeDto()
                .setIdentifier(rswScanConfiguration.getId())
                .setName(rswScanConfiguration.getName())
                .setVid(InventoryTypeService.toVid(rswScanConfiguration))
                .setDisabled(!rswScanConfiguration.isEnabled());
    }


}
