/*
 * Keeps the stored inventory of VMware virtual machines in step with vSphere and runs VM-level
 * actions on them. Discovery enters through discover. It builds an identity from property paths
 * that were already retrieved, looks up the stored record in one write step, locks it, and then
 * updates it in a second write step that resolves folder, pool, host, devices, support flags and
 * config datastore before saving. Query methods read stored VMs by host, cluster, folder,
 * datacenter, UUID or parent. Power, destroy and existence methods each open their own vSphere
 * connection and close it in finally. The alerter's log prefix is set per discover call and reset
 * afterward.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.vm;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.backup.VmMetadata;
import com.company.product.api.plugin.plugins.vmware.management.EsxManagementService;
import com.company.product.api.plugin.plugins.vmware.management.call.DestroyVmRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.DestroyVmResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.PowerOffVmRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.PowerOffVmResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.PowerOnVmRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.PowerOnVmResponse;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.volatiles.AwsVolatileObjectServiceIntegration;
import com.company.product.hypervisors.shared.event.VirtualMachineUpdatedEvent;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.call.DiscoveryRequest;
import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.context.MergeVmDiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.context.VmDiscoverySkipReason;
import com.company.product.hypervisors.vmware.discovery.core.identification.VmwareIdentificationService;
import com.company.product.hypervisors.vmware.discovery.core.identification.call.FindLocalVmRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.FaultToleranceConfigInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.Tag;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareVmInfo;
import com.company.product.hypervisors.vmware.discovery.core.services.ClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatacenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vmware.discovery.core.services.FolderService;
import com.company.product.hypervisors.vmware.discovery.core.services.ResourcePoolService;
import com.company.product.hypervisors.vmware.discovery.core.services.TagService;
import com.company.product.hypervisors.vmware.discovery.core.services.VirtualCenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.VirtualDiskService;
import com.company.product.hypervisors.vmware.discovery.core.services.VirtualNicService;
import com.company.product.hypervisors.vmware.discovery.core.services.VmwareDiscoveryItemService;
import com.company.product.services.backup.core.call.CountVmTypesResponse;
import com.company.product.hypervisors.vmware.discovery.core.services.call.CreateSnapshotRequest;
import com.company.product.hypervisors.vmware.discovery.core.services.call.RegisterVmRequest;
import com.company.product.hypervisors.vmware.discovery.core.services.call.RevertFromSnapshotRequest;
import com.company.product.hypervisors.vmware.discovery.core.services.call.UpdateVmDevicesResponse;
import com.company.product.hypervisors.vmware.discovery.core.services.call.UpdateVmDisksResponse;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.ClusterServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DatastoreServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.EsxHostServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.FolderServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.ResourcePoolServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualDiskServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualMachineServiceCommunicationException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualMachineServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualNicServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.snapshot.SnapshotService;
import com.company.product.hypervisors.vmware.discovery.core.services.snapshot.call.DiscoverSnapshotRequest;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.call.RemoveVirtualMachineInMasterRequest;
import com.company.product.services.multitenancy.discovery.TenantInventoryDiscoverService;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.string.ToStringRecursiveStyle;
import com.nakivo.nbr.controller.vmware.realtime.replication.utils.RealtimeReplicationUtils;
import com.vmware.vim25.ArrayOfOptionValue;
import com.vmware.vim25.ManagedEntityStatus;
import com.vmware.vim25.ManagedObjectNotFound;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.VirtualController;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachineFileLayoutEx;
import com.vmware.vim25.VirtualMachineFileLayoutExDiskLayout;
import com.vmware.vim25.VirtualMachineFileLayoutExDiskUnit;
import com.vmware.vim25.VirtualMachineFileLayoutExFileInfo;
import com.vmware.vim25.VirtualMachineGuestSummary;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualNVDIMM;
import com.vmware.vim25.VirtualNVDIMMController;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.FileManager;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;

import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean registered under its own name so it can be injected by qualifier. Most public
 * methods catch every Throwable and rethrow it wrapped in VirtualMachineServiceException, so
 * callers see one exception type whatever failed underneath.
 */
@Service("VmwareVirtualMachineService")
public class VirtualMachineService {

    /**
     * Discovery alerter: every log line, warning and event in this class goes through it, and
     * discover sets its log prefix to the discovery item for the length of one run.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    /**
     * Second alerter, used only to build the plugin log service for free ESX management calls.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;
    @Autowired
    private DatastoreService datastoreService;
    @Autowired
    private SnapshotService snapshotService;
    @Autowired
    private VirtualDiskService virtualDiskService;
    @Autowired
    private VirtualNicService virtualNicService;
    /**
     * Guards a VM against concurrent discovery and savepoint discovery; every lock taken in this
     * class is released in a finally block.
     */
    @Autowired
    private LockService lockService;
    @Autowired
    private PluginService pluginService;
    /**
     * Used for every entity query, count, save, remove and reattach, and to run closures through
     * writeAndReturn, readAndReturn and write.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    VirtualCenterService virtualCenterService;
    @Autowired
    private VmwareIdentificationService identificationService;
    @Autowired
    private ResourcePoolService resourcePoolService;
    @Autowired
    private FolderService folderService;
    @Autowired
    private EsxHostService esxHostService;
    @Autowired
    private DatacenterService datacenterService;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;
    @Autowired
    private VolatileObjectService volatileObjectService;
    @Autowired
    private TagService tagService;
    @Autowired
    private TenantInventoryDiscoverService tenantInventoryDiscoverService;
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;
    @Autowired
    private VirtualMachineDao virtualMachineDao;
    /**
     * Queues the background DNS lookup that fills in IP addresses when the guest reports none.
     */
    @Autowired
    protected TaskExecutorService taskExecutorService;
    /**
     * Read for the flag that turns the DNS-based IP lookup off; the code defaults it to skipping.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Owner passed with every exclusive lock request this class makes.
     */
    private static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("VMware VirtualMachine service");

    /**
     * Guest id that applyDiscoveredState treats like a missing one, falling back to
     * config.guestId.
     */
    private static final String OTHER_GUEST = "otherGuest";

    /**
     * Substring searched for in extra-config keys by isVClsVm; a key containing it with the value
     * true marks the VM.
     */
    private static final String HDCS_AGENT = "HDCS.agent";

    /**
     * Consulted only by collectVmMetadata, to see whether tag discovery is turned off for a
     * discovery item.
     */
    @Autowired
    private VmwareDiscoveryItemService vmwareDiscoveryItemService;

    /**
     * Discovers the VM.
     *
     * @param retrieved the previously retrieved properties of the VM.
     *                  Keys are property paths as in {@code summary.config.name}.
     * @param request   the discovery request holding the target VM and the discovery context
     */
    public VirtualMachine discover(final Map<String, Object> retrieved,
                                   DiscoveryRequest request)
            throws VirtualMachineServiceException, VirtualMachineServiceCommunicationException {
        // Stays null until a lock is granted or refused; the finally block passes it to unlock
        // either way, even when an exception fires before locking.
        LockResult lock = null;
        try {
            final DiscoveryContext context = request.getContext();
            final com.vmware.vim25.mo.VirtualMachine vmwareVirtualMachine = request.getTarget();
            // Identity comes only from the retrieved map and the managed object reference, so it
            // needs no database and is built before any write step.
            final VmIdentityInfo identity = gatherIdentityInfo(request.getTarget(), retrieved);
            final String name = identity.getName();
            // The prefix tags every log line of this run with the discovery item; it is reset in
            // finally because the alerter is a shared field of the bean.
            alerter.setLogPrefix(Options.prefixedBy(context.getDi()));
            // The lookup runs in its own write step, so the stored record is found and foundVms
            // updated before any lock is requested.
            VmLookup lookup = gr.writeAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) identifyLocalVm(retrieved, request, identity);
                }
            });
            // Skipped means the retrieved data was incomplete or the VM is a temporary one; in
            // that case there is no lock and no save, and the result is null.
            if (lookup.skipped) {
                return null;
            }
            final VirtualMachine localVm = lookup.vm;
            // A VM not yet stored cannot be locked as an entity, so a string key built from its
            // identity and discovery item is locked instead; a stored VM is locked as itself.
            lock = localVm == null
                    ? lockService.lock(LockRequest.exclusive(getLockIdentifier(identity, context.getDi()),
                    DEFAULT_LOCK_OWNER, LockingConstants.LOCK_REASON.DISCOVER))
                    : lockService.lock(LockRequest.exclusive(localVm, DEFAULT_LOCK_OWNER, true,
                    LockingConstants.LOCK_REASON.DISCOVER));
            // When another activity holds the lock, the VM is left untouched and the stored record
            // is returned as it is, or null for a new VM.
            if (lock.notGranted()) {
                alerter.l7warn("vmware.services.discovery.vm.cannot.lock",
                        name, LockUtils.getBlockingActivity(lock, gr));
                return localVm;
            }
            // State is applied in a second write step taken under the lock, so a concurrent
            // discovery of the same VM cannot interleave its writes with this one.
            DiscoveryOutcome outcome = gr.writeAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) applyDiscoveredState(retrieved, request, identity, localVm);
                }
            });
            // Tags are discovered per VM only when merging, and only after the write step has
            // returned, so a tag failure cannot undo the saved VM.
            if (outcome.discoverTags) {
                discoverTags(outcome.vm, vmwareVirtualMachine, context);
            }
            return outcome.vm;
        } catch (RuntimeFault runtimeFault) {
            throw new VirtualMachineServiceCommunicationException(runtimeFault);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        } finally {
            lockService.unlock(lock);
            alerter.resetLogPrefix();
        }
    }

    /**
     * Validates the retrieved properties in a fixed order and then finds the stored VM for this
     * identity. Each missing piece (name, overall status, summary config name, BIOS UUID, instance
     * UUID) logs a warning, marks the single stored VM with this morId inaccessible and returns
     * skip. A VM flagged as temporary by the hypervisor discovery service is skipped without
     * marking. Otherwise the result wraps the found VM, or null for a VM never stored.
     */
    private VmLookup identifyLocalVm(final Map<String, Object> retrieved,
                                     DiscoveryRequest request,
                                     VmIdentityInfo identity) throws Exception {
        final DiscoveryContext context = request.getContext();
        final com.vmware.vim25.mo.VirtualMachine vmwareVirtualMachine = request.getTarget();
        final String name = identity.getName();
        final DateTime discoveryTimestamp = context.getTimestamp();
        // Placeholder text used in log arguments whose value is missing.
        final String NA = Lang.getEnglish("common.na");
        if (name == null) {
            alerter.l7warn("vmware.services.discovery.vm.no.name", identity.getMorId());
            markInaccessibleWithPartialIdentity(identity.getMorId(), context.getDi(), discoveryTimestamp);
            return VmLookup.skip();
        } else {
            alerter.l7info("vmware.services.discovery.found.vm", name, identity.toString());
        }
        ManagedEntityStatus summaryOverallStatus =
                (ManagedEntityStatus) retrieved.get("summary.overallStatus");
        if (summaryOverallStatus == null) {
            alerter.l7warn("vmware.services.discovery.vm.no.summary", name);
            markInaccessibleWithPartialIdentity(identity.getMorId(), context.getDi(), discoveryTimestamp);
            return VmLookup.skip();
        }
        // The guest summary is only logged, as a recursive dump; its absence does not stop
        // discovery.
        VirtualMachineGuestSummary guestInfo =
                (VirtualMachineGuestSummary) retrieved.get("summary.guest");
        alerter.l7info("vmware.services.discovery.vm.guest.info",
                guestInfo == null ? NA : ReflectionToStringBuilder.toString(guestInfo, ToStringRecursiveStyle.getInstance()));
        String vmName = (String) retrieved.get("summary.config.name");
        if (vmName == null) {
            alerter.l7warn("vmware.services.discovery.vm.no.summary.config", name);
            markInaccessibleWithPartialIdentity(identity.getMorId(), context.getDi(), discoveryTimestamp);
            return VmLookup.skip();
        }
        if (identity.getHwUuid() == null) {
            alerter.l7warn("vmware.services.discovery.vm.no.uuid", name, identity.getInstanceUuid());
            markInaccessibleWithPartialIdentity(identity.getMorId(), context.getDi(), discoveryTimestamp);
            return VmLookup.skip();
        }
        if (identity.getInstanceUuid() == null) {
            alerter.l7warn("vmware.services.discovery.vm.no.instanceuuid", name, identity.getHwUuid());
            markInaccessibleWithPartialIdentity(identity.getMorId(), context.getDi(), discoveryTimestamp);
            return VmLookup.skip();
        }
        // The temporary-VM test uses the live object's own name and morId, not the unescaped
        // identity name.
        if (hypervisorDiscoveryService.isUsedAsTemporaryVm(CommonConstants.HvType.VMWARE, vmwareVirtualMachine.getName(), vmwareVirtualMachine.getMOR().getValue())) {
            alerter.l7info("vmware.services.discovery.skip.storage.snapshot.vm", vmwareVirtualMachine.getName());
            return VmLookup.skip();
        }
        // foundVms is handed over as the set to skip, and each match is added to it below, so a
        // record already matched earlier in this context is passed as one to skip.
        FindLocalVmRequest findRequest = new FindLocalVmRequest().setIdentity(identity).setDi(context.getDi()).setSkipVms(context.getFoundVms());
        VirtualMachine vm = identificationService.findLocalVm(findRequest);
        if (vm != null) {
            context.getFoundVms().add(vm.getId());
        }
        return new VmLookup(vm);
    }

    /**
     * Copies retrieved properties onto the stored or a new VirtualMachine and saves it, returning
     * the entity plus whether tags should be discovered. It stops early when the config, host or
     * config datastore cannot be resolved: a stored VM is then saved as inaccessible and returned,
     * while a new VM is not saved and null is returned. In a MergeVmDiscoveryContext the folder,
     * pool, host and datastore are read from the database; otherwise they come from maps the
     * context holds and are reattached.
     */
    private DiscoveryOutcome applyDiscoveredState(final Map<String, Object> retrieved,
                                                  DiscoveryRequest request,
                                                  VmIdentityInfo identity,
                                                  VirtualMachine localVm) throws Exception {
        final DiscoveryContext context = request.getContext();
        final com.vmware.vim25.mo.VirtualMachine vmwareVirtualMachine = request.getTarget();
        final String name = identity.getName();
        final DateTime discoveryTimestamp = context.getTimestamp();
        final String NA = Lang.getEnglish("common.na");
        // Selects database lookups for folder, pool, host and datastore instead of the context's
        // prepared maps.
        final boolean isMerging = context instanceof MergeVmDiscoveryContext;
        HostSystem hostMor = (HostSystem) retrieved.get("runtime.host");
        String hostMorId = (hostMor == null) ? null : hostMor.getMOR().getValue();
        // Reattach brings the record from the lookup step into this write step; a null result for
        // a non-null input is treated as the VM having vanished.
        VirtualMachine vm = gr.reattach(localVm);
        if (localVm != null && vm == null) {
            alerter.l7warn("vmware.services.discovery.vm.vanished", name);
            return new DiscoveryOutcome(null, false);
        }
        // Boolean.TRUE.equals treats a missing template flag as false.
        boolean isTemplate = Boolean.TRUE.equals(retrieved.get("summary.config.template"));
        boolean isTemplatePrevious = false;
        // A new VM starts as not a replica and without snapshots, and its previous template flag
        // equals the current one.
        if (vm == null) {
            vm = new VirtualMachine();
            vm.setIsReplica(false);
            vm.setHasSnapshot(false);
            isTemplatePrevious = isTemplate;
        } else {
            isTemplatePrevious = vm.isVmTemplate();
        }
        Integer numCpu = (Integer) retrieved.get("summary.config.numCpu");
        Integer memorySizeMb = (Integer) retrieved.get("summary.config.memorySizeMB");
        // Missing retrieved values fall back to the stored ones and then to zero: numCpu null on a
        // VM stored with 4 cores keeps 4, while on a new VM it gives 0.
        Integer coreCount = numCpu != null ? numCpu : vm.getCoreCount() != null ? vm.getCoreCount() : 0;
        Long memorySize = memorySizeMb != null ? memorySizeMb : vm.getMemorySize() != null ? vm.getMemorySize() : 0;
        // These fields are set before the checks below, so markInaccessible on an existing VM
        // saves them as well.
        vm.setName(name)
                .setUuid((String) retrieved.get("summary.config.uuid"))
                .setMorId(identity.getMorId())
                .setCoreCount(coreCount)
                .setMemorySize(memorySize)
                .setAnnotation((String) retrieved.get("summary.config.annotation"))
                .setVmTemplatePrevious(isTemplatePrevious)
                .setVmTemplate(isTemplate);
        // From here on, log lines carry the VM as well as the discovery item.
        alerter.replaceLogPrefix(Options.prefixedBy(context.getDi(), vm));
        String vmConfigName = (String) retrieved.get("config.name");
        // Without config.name a stored VM is saved as inaccessible and returned without tag
        // discovery; a new one is dropped unsaved.
        if (vmConfigName == null) {
            alerter.l7warn("vmware.services.discovery.vm.no.config", name);
            if (vm.getId() != null) {
                markInaccessible(vm, discoveryTimestamp);
                return new DiscoveryOutcome(vm, false);
            } else {
                return new DiscoveryOutcome(null, false);
            }
        }
        // getHwVersion throws when the version string cannot be parsed, which aborts this VM's
        // whole write.
        vm.setHwVersion(getHwVersion(identity));
        Folder folder = null;
        ManagedEntity parent = (ManagedEntity) retrieved.get("parent");
        // Only a parent of type Folder counts; any other parent leaves folder null, and the setter
        // below then clears the VM's folder.
        if (parent instanceof com.vmware.vim25.mo.Folder && parent.getMOR() != null) {
            String folderMorId = parent.getMOR().getValue();
            folder = isMerging ? folderService.getByUuidAndVirtualCenter(folderMorId, context.getVirtualCenter()) :
                    gr.reattach(context.getFolders().get(folderMorId));
        }
        vm.setFolder(folder);
        ResourcePool resourcePool = null;
        com.vmware.vim25.mo.ResourcePool rpool
                = (com.vmware.vim25.mo.ResourcePool) retrieved.get("resourcePool");
        // A missing pool also clears the stored pool, since setResourcePool runs with null.
        if (rpool != null && rpool.getMOR() != null) {
            String poolMorId = rpool.getMOR().getValue();
            resourcePool = isMerging ? resourcePoolService.getByUuidAndDatacenter(poolMorId, context.getDatacenter())
                    : gr.reattach(context.getResourcePools().get(poolMorId));
        }
        vm.setResourcePool(resourcePool);
        alerter.l7info("vmware.services.discovery.vm.pool", resourcePool == null ? NA : resourcePool.getName());
        EsxHost esxHost = null;
        // Filled only in the merge path, and only for the log line below, which lists every host
        // morId that was scanned.
        List<String> checkedHostMorIds = new ArrayList<>();
        if (hostMor != null) {
            // Scans every stored host and keeps the first one of this discovery item whose morId
            // equals the runtime host; hosts of other items are only recorded for the log.
            if (isMerging) {
                Collection<EsxHost> allHostList = gr.getAll(EsxHost.class);
                for (EsxHost e : allHostList) {
                    checkedHostMorIds.add(e.getMorId());
                    if (!e.isSameDiscoveryItem(context.getDi())) {
                        continue;
                    }
                    if (hostMorId.equals(e.getMorId())) {
                        esxHost = e;
                        break;
                    }
                }
            } else {
                esxHost = gr.reattach(context.getEsxHosts().get(hostMorId));
            }
        }
        // Without a host the VM cannot be placed: stored VMs are saved as inaccessible, and new
        // VMs are not saved.
        if (esxHost == null) {
            alerter.l7info("vmware.services.discovery.vm.host.mor", hostMorId == null ? NA : hostMorId,
                    context.getDi() == null ? NA : context.getDi().getId(),
                    context.getDatacenter() == null ? NA : context.getDatacenter().getId(),
                    String.join(",", checkedHostMorIds));
            if (vm.getId() != null) {
                alerter.l7warn("vmware.services.discovery.vm.no.host1", name);
                markInaccessible(vm, context.getTimestamp());
                return new DiscoveryOutcome(vm, false);
            } else {
                alerter.l7warn("vmware.services.discovery.vm.no.host2", name);
                // In a non-master tenant, a runtime host with no matching local host is recorded
                // on the context as the skip reason.
                if (hostMorId != null && MultitenancyInfoService.isMultitenancyModeEnabled() && !MultitenancyInfoService.isMasterTenant()) {
                    context.setSkipReason(VmDiscoverySkipReason.PARENT_HOST_NOT_VISIBLE_IN_TENANT);
                }
                return new DiscoveryOutcome(null, false);
            }
        } else {
            // The cluster is taken from the host, not from the retrieved properties.
            Cluster cluster = gr.reattach(esxHost.getCluster());
            vm.setHost(esxHost)
                    .setCluster(cluster);
            alerter.l7info("vmware.services.discovery.vm.host",
                    esxHost.getName(), cluster == null ? NA : cluster.getName());
        }
        // Identity fields are copied only once a host has been found.
        vm.updateIdentityInfo(identity);
        VirtualMachinePowerState powerState = (VirtualMachinePowerState) retrieved.get("runtime.powerState");
        // Flags are reset to zero on every discovery, and the update time becomes the context
        // timestamp, which markInaccessibleWithPartialIdentity later compares against.
        vm.setPowerState(VmwareUtils.convertPowerState(powerState))
                .setVmTemplatePrevious(isTemplatePrevious)
                .setVmTemplate(isTemplate)
                .setCbtEnabled(VmwareUtils.isCbtEnabled(vmwareVirtualMachine, retrieved))
                .setFlags(0L)
                .setUpdated(context.getTimestamp());
        ManagedEntityStatus overallStatus
                = (ManagedEntityStatus) retrieved.get("overallStatus");
        // Only a GRAY overall status makes the VM inaccessible; red, yellow, green and a missing
        // status all count as normal.
        vm.setCondition(ManagedEntityStatus.GRAY.equals(overallStatus) ?
                Hierarchical.CONDITION.INACCESSIBLE : Hierarchical.CONDITION.NORMAL);
        // Instance UUID and added time are set here only for a VM that has no id yet.
        if (vm.getId() == null) {
            vm.setInstanceUuid((String) retrieved.get("summary.config.instanceUuid"))
                    .setAdded(context.getTimestamp());
        }
        // The host's datacenter is used for the device lookups and the datastore lookup below.
        Datacenter dc = esxHost.getDatacenter();
        VirtualHardware hardware =
                (VirtualHardware) retrieved.get("config.hardware");
        // Missing hardware throws and aborts this VM's write step; discover wraps the exception
        // again.
        if (hardware == null) {
            throw new VirtualMachineServiceException("config.hardware is not available for VM " + name);
        }
        VirtualDevice[] devices = hardware.getDevice();
        // Extra config is optional; null is passed on, and isVClsVm reads it as no options.
        OptionValue[] extraOptions = retrieved.get("config.extraConfig") != null
                ? ((ArrayOfOptionValue) retrieved.get("config.extraConfig")).getOptionValue()
                : null;
        UpdateVmDevicesResponse discoverDevicesResponse = discoverVirtualDevices(
                vm,
                devices,
                extraOptions,
                (VirtualMachineFileLayoutEx) retrieved.get("layoutEx"),
                dc);
        // Size is summed from the VM's virtual disks after discoverVirtualDevices has passed the
        // current disks to the disk service.
        vm.setSize(getVmSizeInByteByDisks(vm));
        updateSupportedState(esxHost, vm, discoverDevicesResponse);
        VirtualMachineSnapshotInfo snapshotInfo =
                (VirtualMachineSnapshotInfo) retrieved.get("snapshot");
        // A VM counts as having snapshots only when the snapshot info has a root list.
        vm.setHasSnapshot(snapshotInfo != null && snapshotInfo.getRootSnapshotList() != null);
        String configVmPathName =
                (String) retrieved.get("config.files.vmPathName");
        String configSummaryVmPathName =
                (String) retrieved.get("summary.config.vmPathName");
        // The datastore holding the configuration is found by name from config.files.vmPathName,
        // with the summary path as fallback.
        Datastore configLocation = detectConfigFileLocation(
                configVmPathName,
                configSummaryVmPathName,
                context,
                dc);
        if (configLocation == null) {
            alerter.l7warn("vmware.services.discovery.vm.no.config.file.location");
            if (vm.getId() != null) {
                markInaccessible(vm, context.getTimestamp());
                return new DiscoveryOutcome(vm, false);
            } else {
                return new DiscoveryOutcome(null, false);
            }
        }
        vm.setConfigLocation(configLocation);
        String ipAddress = (String) retrieved.get("guest.ipAddress");
        // Only one address is taken from the guest; an empty or missing one stores an empty list
        // until the DNS task, if enabled, fills it.
        vm.setIpAddresses(StringUtils.isEmpty(ipAddress) ? Collections.emptyList() : Collections.singletonList(ipAddress));
        alerter.l7info("vmware.services.discovery.vm.ip.address", String.valueOf(ipAddress));
        String guestId = (String) retrieved.get("guest.guestId");
        // The guest-reported id wins unless it is missing or equals OTHER_GUEST, in which case the
        // configured guest id is used; a null result leaves the stored id unchanged.
        if (guestId == null || OTHER_GUEST.equals(guestId)) {
            guestId = (String) retrieved.get("config.guestId");
        }
        if (guestId != null) {
            vm.setGuestId(guestId);
        }
        // Saved before the IP task is queued, because that task reattaches the VM on its own.
        gr.save(vm);
        // The DNS lookup runs only when the guest gave no address and the setting is explicitly
        // false; by default it is skipped.
        boolean isSkip = settingsService.getBooleanValue("system.vmware.discovery.vm.detect.ipaddress.by.dns.skip", true);
        if (StringUtils.isEmpty(ipAddress) && !isSkip) {
            startUpdateIpAddressesTask((String) retrieved.get("name"), vm);
        } else {
            // The update event is raised here only when no DNS task was queued; otherwise the task
            // raises it after its lookup.
            if (vm.getId() != null) {
                alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new VirtualMachineUpdatedEvent(InventoryTypeService.toVid(vm), vm.getName(), vm.getIpAddresses()));
            }
        }
        // Snapshot info is handed to the snapshot service only after the VM has been saved.
        snapshotService.update(vm, (VirtualMachineSnapshotInfo) retrieved.get("snapshot"));
        // The tag flag in the outcome equals isMerging.
        return new DiscoveryOutcome(gr.reattach(vm), isMerging);
    }

    /**
     * Result of the state write step: the VM to return (null when a new VM was dropped) and
     * whether discover should fetch its tags.
     */
    private static final class DiscoveryOutcome {
        private final VirtualMachine vm;
        private final boolean discoverTags;

        private DiscoveryOutcome(VirtualMachine vm, boolean discoverTags) {
            this.vm = vm;
            this.discoverTags = discoverTags;
        }
    }

    /**
     * Result of the lookup step. When skipped is true, discover returns null at once; otherwise vm
     * is the stored match, or null for a VM never seen.
     */
    private static final class VmLookup {
        private final boolean skipped;
        private final VirtualMachine vm;

        private VmLookup(VirtualMachine vm) {
            this.skipped = false;
            this.vm = vm;
        }

        private VmLookup() {
            this.skipped = true;
            this.vm = null;
        }

        /**
         * Skip result; its vm is always null.
         */
        private static VmLookup skip() {
            return new VmLookup();
        }
    }

    /**
     * start parallel task to update ip addresses of virtual machine
     */
    private void startUpdateIpAddressesTask(String vmwareName, VirtualMachine vm) {
        // The vmwareName only names the queued task; the lookup itself uses the stored VM's name.
        taskExecutorService.queue(
                Lang.get("vmware.services.discovery.vm.ip.address.parallel.task", vmwareName),
                BasicAccountInfo.create(),
                factory -> {
                    // The task runs apart from the discovery write step, so it reattaches the VM
                    // itself.
                    VirtualMachine finalVm = gr.reattach(vm);
                    try {
                        InetAddress[] inetAddresses = InetAddress.getAllByName(finalVm.getName());
                        List<String> ips = new ArrayList<>();
                        for (InetAddress inetAddress : inetAddresses) {
                            if (!inetAddress.isLoopbackAddress()) {
                                ips.add(inetAddress.getHostAddress());
                            }
                        }
                        // If every result was loopback, the list stays as discovery left it, which
                        // is empty because this task is queued only when the guest reported no
                        // address.
                        if (!ips.isEmpty()) {
                            finalVm.setIpAddresses(ips);
                        }
                    } catch (Throwable t) {
                        alerter.error(t);
                        // A failed lookup still saves, with an empty address list.
                        finalVm.setIpAddresses(Collections.emptyList());
                    } finally {
                        // The save and the event happen on success and failure alike.
                        alerter.l7info("vmware.services.discovery.vm.ip.address", String.valueOf(finalVm.getIpAddresses()));
                        gr.save(finalVm);
                        if (finalVm.getId() != null) {
                            alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new VirtualMachineUpdatedEvent(InventoryTypeService.toVid(finalVm), finalVm.getName(), finalVm.getIpAddresses()));
                        }
                    }
                });
    }

    /**
     * Locks a stored VM and has the snapshot service discover its snapshots. A null VM is ignored;
     * if the lock is held elsewhere, a warning is logged and nothing is done; any failure is
     * wrapped.
     */
    public void discoverSavepoints(final VirtualMachine vm, VirtualMachineSnapshotInfo vmwareSnapshot)
            throws VirtualMachineServiceException {
        LockResult lock = null;
        try {
            if (vm == null) {
                return;
            }
            lock = lockService.lock(LockRequest.exclusive(vm, DEFAULT_LOCK_OWNER, true,
                    LockingConstants.LOCK_REASON.DISCOVER));
            if (lock.notGranted()) {
                alerter.l7warn("vmware.services.discovery.vm.savepoint.cannot.lock",
                        vm.getName(), LockUtils.getBlockingActivity(lock, gr));
                return;
            }
            snapshotService.discoverSnapshots(vm, vmwareSnapshot);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }


    /**
     * Parses the hardware version string from the identity; a missing or unparsable value is
     * logged as an error and thrown, which aborts the calling write step.
     */
    private Long getHwVersion(VmIdentityInfo identity) throws VirtualMachineServiceException {
        // vmx-10
        String hwVersion = identity.getVersion();
        Long version = VmwareUtils.extractHwVersion(hwVersion);
        if (version != null) {
            alerter.l7info("vmware.services.discovery.vm.hwVersion", version);
            return version;
        }
        alerter.l7error("vmware.services.discovery.vm.hw.version.fail", hwVersion);
        throw new VirtualMachineServiceException(Lang.get("vmware.services.discovery.vm.hw.version.fail", hwVersion));
    }

    /**
     * Marks the stored VM with this morId inaccessible when the retrieved data is too incomplete
     * to discover it. Candidates outside the discovery item, and those already updated at this
     * very timestamp, are dropped; exactly one must remain, otherwise nothing is marked. Errors
     * are logged and yield false, so callers never fail here, and they do not use the result.
     */
    private boolean markInaccessibleWithPartialIdentity(String morId,
                                                        VmwareDiscoveryItem di,
                                                        DateTime timestamp) {
        boolean marked;
        try {
            // Without a morId nothing can be matched.
            if (morId == null || morId.isEmpty()) {
                return false;
            }
            List<VirtualMachine> list =
                    gr.getMultipleByAttribute(VirtualMachine.class, null, "morId", morId);
            list.removeIf(listedVm -> !listedVm.isSameDiscoveryItem(di)
                    || timestamp.equals(listedVm.getUpdated()));
            marked = false;
            if (list.size() != 1) {
                alerter.l7info("vmware.services.discovery.cannot.find.vm.by.morid", morId);
            } else {
                VirtualMachine vm = list.get(0);
                markInaccessible(vm, timestamp);
                marked = true;
            }
        } catch (Throwable t) {
            alerter.error(t);
            marked = false;
        }
        return marked;
    }

    /**
     * Saves the VM as inaccessible with the given update time; any other fields set on it before
     * the call are saved with it.
     */
    private void markInaccessible(VirtualMachine vm, DateTime currentDatetime) {
        alerter.l7info("vmware.services.discovery.marking.inaccessible", vm.getName());
        vm.setCondition(Hierarchical.CONDITION.INACCESSIBLE);
        vm.setUpdated(currentDatetime);
        gr.save(vm);
    }

    /**
     * Finds the datastore holding the VM configuration from the two path strings, trying the
     * config path first. In the merge path it queries by name within the datacenter, logging a
     * lookup failure and then returning null; otherwise it scans the context's datastores for the
     * first exact name match. It returns null when no name can be extracted or no datastore
     * matches.
     */
    private Datastore detectConfigFileLocation(String configVmPathName,
                                               String configSummaryVmPathName,
                                               DiscoveryContext context,
                                               Datacenter dc) {
        String datastoreName = Datastore.extractName(configVmPathName);
        if (datastoreName == null) {
            datastoreName = Datastore.extractName(configSummaryVmPathName);
            if (datastoreName == null) {
                alerter.l7info("vmware.services.discovery.vm.no.config.file.datastore1", configSummaryVmPathName);
                return null;
            }
        }
        boolean isMerging = context instanceof MergeVmDiscoveryContext;
        if (isMerging) {
            Datastore ds = null;
            try {
                ds = datastoreService.getByNameAndDatacenter(datastoreName, dc);
            } catch (DatastoreServiceException e) {
                alerter.error(e);
            }
            if (ds != null) {
                return ds;
            }
        } else {
            // The iteration order of the context map decides between datastores that share a name.
            for (Datastore ds : context.getDatastores().values()) {
                if (ds.getName().equals(datastoreName)) {
                    return gr.reattach(ds);
                }
            }
        }
        alerter.l7info("vmware.services.discovery.vm.no.config.file.datastore2", datastoreName);
        return null;
    }

    /**
     * Removes every stored VM on the host, flushing on the first removal and then on every
     * fiftieth: for 120 VMs it flushes at the 1st, 51st and 101st. Any error is wrapped.
     */
    public void removeAllByEsxHost(EsxHost host) throws VirtualMachineServiceException {
        try {
            List<VirtualMachine> vmList =
                    gr.getMultipleByAttribute(VirtualMachine.class, null, "host", host);
            int flushCounter = 0;
            for (VirtualMachine vm : vmList) {
                if (flushCounter % 50 == 0) {
                    gr.removeAndFlush(vm);
                } else {
                    gr.remove(vm);
                }
                flushCounter++;
            }
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Sorts the hardware devices into NICs, disks and controllers keyed by device key, and hands
     * the disks and NICs to their services, with the host's version for the disks. It reports
     * whether NVDIMM controllers or modules exist and whether the VM is flagged by isVClsVm.
     */
    private UpdateVmDevicesResponse discoverVirtualDevices(VirtualMachine vm, VirtualDevice[] devices, OptionValue[] extraOptions, VirtualMachineFileLayoutEx layoutEx, Datacenter dc)
            throws VirtualDiskServiceException, VirtualNicServiceException {
        List<VirtualDisk> disks = new ArrayList<>(5);
        List<VirtualEthernetCard> nics = new ArrayList<>(5);
        Map<Integer, VirtualController> controllers = new HashMap<>();
        Map<Integer, VirtualSCSIController> scsiControllers = new HashMap<>();
        Set<Integer> nvdimmControllerKeys = new HashSet<>();
        boolean hasNvdimmModule = false;
        boolean isVClsVm = isVClsVm(extraOptions);

        for (VirtualDevice device : devices) {
            if (device instanceof VirtualEthernetCard) {
                nics.add((VirtualEthernetCard) device);
            } else if (device instanceof VirtualDisk) {
                disks.add((VirtualDisk) device);
            } else if (device instanceof VirtualController) {
                controllers.put(device.getKey(), (VirtualController) device);

                if (device instanceof VirtualSCSIController) {
                    scsiControllers.put(device.getKey(), (VirtualSCSIController) device);
                }

                // A controller can be both SCSI and NVDIMM-labelled; each test is made separately.
                if (isNvDimmController(device)) {
                    nvdimmControllerKeys.add(device.getKey());
                }
            } else if (isNvDimm(nvdimmControllerKeys, device)) {
                hasNvdimmModule = true;
            }
        }
        UpdateVmDisksResponse disksUpdateResponse = virtualDiskService.update(dc, vm, layoutEx, disks,
                vm.getHost().getIdentityInfo().getVersion(), controllers, scsiControllers);
        virtualNicService.update(dc, vm, nics, controllers);
        // NVDIMM controller presence and module presence are reported separately; only the module
        // affects the support decision.
        return new UpdateVmDevicesResponse(disksUpdateResponse, !nvdimmControllerKeys.isEmpty(), hasNvdimmModule, isVClsVm);
    }

    /**
     * Tag discovery for one VM. It is skipped when the context says so, and any failure is only
     * logged, so discovery goes on.
     */
    private void discoverTags(VirtualMachine vm, com.vmware.vim25.mo.VirtualMachine rawVm, DiscoveryContext context) {
        try {
            if (context.isSkipTagDiscovery()) {
                alerter.l7info("vmware.services.vm.discover.tag.vm.skip");
            } else {
                tagService.discoverVmTags(vm, rawVm, context);
            }
        } catch (Throwable t) {
            alerter.l7error("vmware.services.vm.discover.tag.failed", vm.getName(), Utils.getRootCause(t));
        }
    }

    /**
     * Same for a batch of stored VMs mapped to their vSphere objects, handled in one tag service
     * call.
     */
    public void discoverTags(Map<VirtualMachine, com.vmware.vim25.mo.VirtualMachine> vmMap, DiscoveryContext context) {
        try {
            if (context.isSkipTagDiscovery()) {
                alerter.l7info("vmware.services.vm.discover.tag.vms.skip");
            } else {
                tagService.discoverVmTags(vmMap, context);
            }
        } catch (Throwable t) {
            alerter.l7error("vmware.services.vm.discover.tag.vms.failed", Utils.getRootCause(t));
        }
    }


    /**
     * Stored VMs on the host, sorted by name ignoring case, optionally without those in a resource
     * pool and filtered by template type.
     */
    public Collection<VirtualMachine> getByEsxHost(EsxHost esxHost, boolean skipResourcePoolMembers, VirtualMachine.VM_TYPE_FILTER type)
            throws VirtualMachineServiceException {
        try {
            List<Object> criteria = constructParentHostCriteria(esxHost, skipResourcePoolMembers, type);
            return gr.getMultipleByAttribute(VirtualMachine.class,
                    Restriction.NAME_ASC_CI, criteria.toArray());
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Counts VMs and templates on the host with two count queries; the pair is (VMs, templates).
     */
    public Pair<Integer, Integer> countByEsxHost(EsxHost esxHost, boolean skipResourcePoolMembers)
            throws VirtualMachineServiceException {
        try {
            List<Object> criteriaVM = constructParentHostCriteria(esxHost, skipResourcePoolMembers, VirtualMachine.VM_TYPE_FILTER.VM);
            int vmCount = gr.getInstanceCount(VirtualMachine.class, null, criteriaVM.toArray());
            List<Object> criteriaVmTemplate = constructParentHostCriteria(esxHost, skipResourcePoolMembers, VirtualMachine.VM_TYPE_FILTER.VM_TEMPLATE);
            int vmTemplateCount = gr.getInstanceCount(VirtualMachine.class, null, criteriaVmTemplate.toArray());
            return new ImmutablePair<>(vmCount, vmTemplateCount);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Builds alternating attribute names and values for the resolver: host always, resourcePool
     * null to keep only VMs outside pools, then isTemplate true or false. Any other filter value
     * adds no template criterion, so both kinds match. Example: skip true with VM gives [host, h,
     * resourcePool, null, isTemplate, false].
     */
    private List<Object> constructParentHostCriteria(EsxHost esxHost, boolean skipResourcePoolMembers, VirtualMachine.VM_TYPE_FILTER vmType) {
        List<Object> criteria = new ArrayList<>();
        criteria.add("host");
        criteria.add(esxHost);
        if (skipResourcePoolMembers) {
            criteria.add("resourcePool");
            criteria.add(null);
        }
        switch (vmType) {
            case VM_TEMPLATE:
                criteria.add("isTemplate");
                criteria.add(true);
                break;
            case VM:
                criteria.add("isTemplate");
                criteria.add(false);
                break;
        }
        return criteria;
    }

    /**
     * Case-insensitive equality on name; several VMs may share a name, so a list is returned.
     */
    public List<VirtualMachine> getByName(String name) throws VirtualMachineServiceException {
        try {
            return gr.getMultipleByAttribute(VirtualMachine.class, Restriction.ignoreCaseEq(),
                    "name", name);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Same criteria layout as constructParentHostCriteria, but keyed on cluster and sorted by name
     * through Restriction.asc instead of the case-insensitive order.
     */
    public Collection<VirtualMachine> getByCluster(Cluster cluster, boolean skipResourcePoolMembers, VirtualMachine.VM_TYPE_FILTER type)
            throws VirtualMachineServiceException {
        try {
            List<Object> criteria = new ArrayList<>();
            criteria.add("cluster");
            criteria.add(cluster);
            if (skipResourcePoolMembers) {
                criteria.add("resourcePool");
                criteria.add(null);
            }
            switch (type) {
                case VM_TEMPLATE:
                    criteria.add("isTemplate");
                    criteria.add(true);
                    break;
                case VM:
                    criteria.add("isTemplate");
                    criteria.add(false);
                    break;
            }
            return gr.getMultipleByAttribute(VirtualMachine.class, Restriction.asc("name"),
                    criteria.toArray());
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Stored VMs whose resource pool is exactly this one, sorted by name ignoring case.
     */
    public Collection<VirtualMachine> getByResourcePool(ResourcePool resourcePool)
            throws VirtualMachineServiceException {
        try {
            return gr.getMultipleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI,
                    "resourcePool", resourcePool);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Stored VMs whose folder is exactly this one, with no subfolders, sorted by name ignoring
     * case.
     */
    public Collection<VirtualMachine> getByFolder(Folder folder)
            throws VirtualMachineServiceException {
        try {
            return gr.getMultipleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI,
                    "folder", folder);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * VMs of the datacenter that sit in no folder; those with a folder are removed from the full
     * result.
     */
    @Transactional(readOnly = true)
    public Collection<VirtualMachine> getByDatacenter(Datacenter datacenter)
            throws VirtualMachineServiceException {
        try {
            final Collection<VirtualMachine> virtualMachines = getAllVmByDatacenter(datacenter);
            virtualMachines.removeIf(vm -> vm.getFolder() != null);
            return virtualMachines;
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * All VMs with this morId that belong to the given discovery item; matches from other items
     * are removed.
     */
    @Transactional(readOnly = true)
    public Collection<VirtualMachine> getByDiscoveryItem(VmwareDiscoveryItem di, String morId)
            throws VirtualMachineServiceException {
        try {
            di = gr.reattach(di);
            List<VirtualMachine> list = gr.getMultipleByAttribute(
                    VirtualMachine.class, null, "morId", morId);
            Iterator<VirtualMachine> iterator = list.iterator();
            while (iterator.hasNext()) {
                VirtualMachine vm = iterator.next();
                if (!vm.isSameDiscoveryItem(di)) {
                    iterator.remove();
                }
            }
            return list;
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Destroys the VM behind a stored record, passing its template flag so that a template can be
     * converted first on the task path.
     */
    public void destroyVm(VirtualMachine vm) throws VirtualMachineServiceException {
        try {
            VmwareVmInfo vmInfo = VmwareUtils.toVmInfo(gr, vm);
            doDestroyVm(vmInfo.getMorId(), vmInfo.getHostInfo(), vm.isVmTemplate());
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Destroys by morId on the given host, treating the VM as a non-template.
     */
    public void destroyVm(String morId, VmwareHostInfo hostInfo)
            throws VirtualMachineServiceException {
        doDestroyVm(morId, hostInfo, false);
    }

    /**
     * Connects, returns early if the VM is gone, powers it off if it is on, then destroys it. Free
     * ESX hosts go through the plugin's management service; others use vSphere tasks and wait for
     * each one. On the task path, a template that is not powered on is first made a VM in the
     * resource pool of its host's compute resource. A ManagedObjectNotFound root cause counts as
     * already destroyed. The connection is closed in every case.
     */
    private void doDestroyVm(String morId, VmwareHostInfo hostInfo, boolean isVmTemplate) throws VirtualMachineServiceException {
        ServiceInstance si = null;
        try {
            alerter.l7info("vmware.services.vm.destroy.start", morId);
            si = VmwareUtils.createServiceInstance(hostInfo);
            com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(morId, si);
            if (VmwareUtils.resolveCondition(vmwareVm) == Hierarchical.CONDITION.NOT_FOUND) {
                alerter.l7info("vmware.services.vm.destroy.finish2", morId);
                return;
            }
            if (hostInfo.isFreeEsx()) {
                VmwareHypervisorHostInfo host = vmwarePluginDtoHelperService.toPluginType(hostInfo);
                EsxManagementService freeEsxMgmtService = getEsxManagementService();
                if (vmwareVm.getRuntime() != null) {
                    VirtualMachinePowerState state = vmwareVm.getRuntime().getPowerState();
                    if (VirtualMachinePowerState.POWERED_ON.equals(state)) {
                        PowerOffVmRequest request = new PowerOffVmRequest()
                                .setMorId(morId)
                                .setHost(host);
                        PowerOffVmResponse response = freeEsxMgmtService.powerOffVm(request);
                        if (!response.isSuccess()) {
                            throw new VirtualMachineServiceException(Lang.get(
                                    "vmware.services.vm.destroy.failed2",
                                    Utils.getDescription(response.getException())));
                        }
                    }
                }
                DestroyVmRequest request = new DestroyVmRequest()
                        .setMorId(morId)
                        .setHost(host);
                DestroyVmResponse response = freeEsxMgmtService.destroyVm(request);
                if (!response.isSuccess()) {
                    throw new VirtualMachineServiceException(Lang.get(
                            "vmware.services.vm.destroy.failed",
                            Utils.getDescription(response.getException())));
                }
            } else {
                if (vmwareVm.getRuntime() != null) {
                    VirtualMachinePowerState state = vmwareVm.getRuntime().getPowerState();
                    if (VirtualMachinePowerState.POWERED_ON.equals(state)) {
                        Task powerOffTask = vmwareVm.powerOffVM_Task();
                        // waitForTask returns a state string; anything other than success is a
                        // failure reported with the task's reason.
                        String result = powerOffTask.waitForTask();
                        if (!"success".equalsIgnoreCase(result)) {
                            throw new VirtualMachineServiceException(Lang.get(
                                    "vmware.services.vm.destroy.failed2",
                                    VmwareUtils.getTaskFailureReason(powerOffTask)));
                        }
                    } else if (isVmTemplate) {
                        try {
                            HostSystem container = VmwareUtils.createHostSystem(vmwareVm.getRuntime().getHost().getValue(), si);
                            com.vmware.vim25.mo.ResourcePool rp = ((ComputeResource)container.getParent()).getResourcePool();
                            vmwareVm.markAsVirtualMachine(rp, container);
                        } catch (RemoteException e) {
                            throw new VirtualMachineServiceException(Lang.get("vmware.services.vm.convert.failed"));
                        }
                    }
                }
                Task task = vmwareVm.destroy_Task();
                String result = task.waitForTask();
                if (!"success".equalsIgnoreCase(result)) {
                    throw new VirtualMachineServiceException(Lang.get(
                            "vmware.services.vm.destroy.failed", VmwareUtils.getTaskFailureReason(task)));
                }
            }
            alerter.l7info("vmware.services.vm.destroy.finish", morId);
        } catch (Throwable t) {
            Throwable cause = Utils.getRootCause(t);
            // The missing object is recognised by the root cause's type or, failing that, by its
            // message text.
            if (cause instanceof ManagedObjectNotFound ||
                    cause.getMessage() != null && cause.getMessage().contains("ManagedObjectNotFound")) {
                alerter.error(t);
                alerter.l7info("vmware.services.vm.destroy.finish3", morId);
            } else {
                throw new VirtualMachineServiceException(t);
            }
        } finally {
            if (si != null) {
                si.close();
            }
        }
    }

    /**
     * Finds the given savepoint UUIDs among the VM's snapshots and adds each one found to the VM's
     * savepoints. Missing UUIDs are logged, and if none is found it throws. Example: UUIDs a and b
     * with only a found saves a and warns about b.
     */
    public void addSavepoint(final VirtualMachine vm, final String[] savepointUuids,
                             final @N DateTime savepointAddDate)
            throws VirtualMachineServiceException {
        try {
            alerter.l7info("vmware.services.vm.add.sp.start",
                    Arrays.toString(savepointUuids), vm.getName());
            // The read step only gathers morId and datacenter from the stored VM; the snapshot
            // discovery then runs outside any step.
            DiscoverSnapshotRequest discoveryRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    VirtualMachine localVm = gr.reattach(vm);
                    return (T) new DiscoverSnapshotRequest(localVm.getMorId(), localVm.getDatacenter(), savepointUuids, savepointAddDate);
                }
            });
            Map<String, Savepoint> savepoints = snapshotService.discover(discoveryRequest);
            // The VM is reattached again because this is a separate write step.
            gr.write(() -> {
                VirtualMachine localVm = gr.reattach(vm);
                boolean atLeastOneFound = false;
                for (String savepointUuid : savepointUuids) {
                    Savepoint sp = savepoints.get(savepointUuid);
                    if (sp != null) {
                        localVm.getSavepoints().add(sp);
                        atLeastOneFound = true;
                    } else {
                        alerter.l7warn("vmware.services.vm.add.sp.cannot.find.savepoint",
                                savepointUuid, vm.getName());
                    }
                }
                if (atLeastOneFound) {
                    gr.save(localVm);
                } else {
                    // Throwing inside the write step means nothing is saved when no savepoint at
                    // all was found.
                    throw new VirtualMachineServiceException(Lang.get(
                            "vmware.services.vm.add.sp.cannot.find.all.savepoints",
                            Arrays.toString(savepointUuids), localVm.getName()));
                }
            });
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Deletes disk descriptor and extent files in the VM's file layout that neither a current disk
     * nor any snapshot uses. Example: disk-type files with keys 1 to 4, where keys 1 and 2 are
     * used, deletes the files of 3 and 4.
     */
    @SuppressWarnings("Duplicates")
    @Transactional(readOnly = false)
    @Deprecated
    public void removeStrayDisks(VirtualMachine vm) throws VirtualMachineServiceException {
        ServiceInstance si = null;
        try {
            vm = gr.reattach(vm);
            alerter.l7info("vmware.services.vm.stray.disk.start", vm.getName());
            si = VmwareUtils.createServiceInstance(gr, vm.getDiscoveryItem());
            com.vmware.vim25.mo.VirtualMachine rawVm = VmwareUtils.createVm(vm.getMorId(), si);

            // Starts with the file keys referenced by snapshots; every file key in the chains of
            // disks still attached is added below.
            Set<Integer> usedFileKeys = snapshotService.getReferencedDiskFileKeys(rawVm);

            VirtualMachineFileLayoutEx layoutExt = rawVm.getLayoutEx();
            if (layoutExt == null) {
                throw new VirtualMachineServiceException(
                        Lang.get("vmware.services.discovery.vm.disk.no.layout", vm.getName()));
            }
            VirtualDevice[] devices = rawVm.getConfig().getHardware().getDevice();
            Set<Integer> vmCurrentDiskKeys = new HashSet<>(5);
            for (VirtualDevice device : devices) {
                if (device instanceof VirtualDisk) {
                    vmCurrentDiskKeys.add(device.getKey());
                }
            }

            for (VirtualMachineFileLayoutExDiskLayout diskLayout : layoutExt.getDisk()) {
                if (vmCurrentDiskKeys.contains(diskLayout.getKey())) {
                    for (VirtualMachineFileLayoutExDiskUnit diskUnit : diskLayout.getChain()) {
                        int[] diskFileKeys = diskUnit.getFileKey();
                        for (int fk : diskFileKeys) {
                            usedFileKeys.add(fk);
                        }
                    }
                }
            }

            alerter.l7info("vmware.services.vm.stray.disk.used", usedFileKeys);

            List<String> nonUsedFileNames = new ArrayList<>(5);
            for (VirtualMachineFileLayoutExFileInfo fileInfo : layoutExt.getFile()) {
                // Only the two disk file types are candidates; files of any other type are never
                // deleted.
                if (("diskDescriptor".equalsIgnoreCase(fileInfo.getType()) ||
                        "diskExtent".equalsIgnoreCase(fileInfo.getType())) && !usedFileKeys.contains(fileInfo.getKey())) {
                    nonUsedFileNames.add(fileInfo.getName());
                }
            }
            alerter.l7info("vmware.services.vm.stray.disk.to.remove", nonUsedFileNames);
            if (nonUsedFileNames.isEmpty()) {
                return;
            }

            com.vmware.vim25.mo.Datacenter dc = VmwareUtils.createDc(vm.getDatacenter().getMorId(), si);
            FileManager fileMgr = si.getFileManager();
            // Without a file manager nothing is deleted, and only a log line is written.
            if (fileMgr != null) {
                for (String fileName : nonUsedFileNames) {
                    // Each delete task is started and not awaited, so the method can return before
                    // the files are gone.
                    fileMgr.deleteDatastoreFile_Task(fileName, dc);
                }
                alerter.l7info("vmware.services.vm.stray.disk.done", vm.getName());
            } else {
                alerter.l7info("vmware.services.vm.stray.disk.no.fm", vm.getName());
            }
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        } finally {
            if (si != null) {
                si.close();
            }
        }
    }

    /**
     * Saves a new condition on the VM; a null time means now.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setVmCondition(VirtualMachine vm,
                               Hierarchical.CONDITION condition,
                               @N DateTime currentDatetime)
            throws VirtualMachineServiceException {
        try {
            vm = gr.reattach(vm);
            vm.setCondition(condition);
            vm.setUpdated(currentDatetime == null ? DatetimeUtils.getCurrentDatetime() : currentDatetime);
            gr.save(vm);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Replaces the VM's tags and saves it.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateVmTags(VirtualMachine vm, List<Tag> tags) throws VirtualMachineServiceException {
        try {
            vm = gr.reattach(vm);
            vm.setTags(tags);
            gr.save(vm);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * A VM is a replica when it has any savepoint or is a realtime replication replica; a null
     * realtime flag counts as no. Otherwise the replica flag is cleared.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public VirtualMachine updateIsReplicaFlag(VirtualMachine vm) throws VirtualMachineServiceException {
        try {
            vm = gr.reattach(vm);
            if (vm.getSavepoints() != null && !vm.getSavepoints().isEmpty()) {
                vm.setIsReplica(true);
            } else if (vm.isRealtimeReplicationReplica() != null && vm.isRealtimeReplicationReplica()) {
                vm.setIsReplica(true);
            } else {
                vm.setIsReplica(false);
            }
            return gr.save(vm);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Asks vSphere whether the VM still exists; any condition other than NOT_FOUND, inaccessible
     * included, counts as existing.
     */
    public boolean exists(VirtualMachine vm) throws VirtualMachineServiceException {
        ServiceInstance si = null;
        try {
            VmwareVmInfo vmInfo = VmwareUtils.toVmInfo(gr, vm);
            alerter.l7info(Options.prefixedBy(vm), "vmware.service.virtual.machine.exists.proxy.transporter.info", vmInfo.getHostInfo().getProxyHostInfo());
            si = VmwareUtils.createServiceInstance(vmInfo.getHostInfo());
            com.vmware.vim25.mo.VirtualMachine rawVm = VmwareUtils.createVm(vm.getMorId(), si);
            return VmwareUtils.resolveCondition(rawVm) != Hierarchical.CONDITION.NOT_FOUND;
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        } finally {
            if (si != null) {
                si.close();
            }
        }
    }

    /**
     * VMs matching any of the given hosts, clusters or pools, sorted by name. An empty collection
     * adds no criterion; collectChildVirtualMachines avoids calling this when all three are empty.
     */
    public List<VirtualMachine> getByAnyOf(Collection<EsxHost> esxHosts, Collection<Cluster> clusters, Collection<ResourcePool> resourcePools) throws VirtualMachineServiceException {
        try {
            List<Object> criteria = new ArrayList<>(2);
            if (!esxHosts.isEmpty()) {
                criteria.add("host");
                criteria.add(esxHosts);
            }
            if (!clusters.isEmpty()) {
                criteria.add("cluster");
                criteria.add(clusters);
            }
            if (!resourcePools.isEmpty()) {
                criteria.add("resourcePool");
                criteria.add(resourcePools);
            }
            return gr.getMultipleByAttribute(VirtualMachine.class,
                    Restriction.asc("name").disjunction(),
                    criteria.toArray());
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * VMs in any of the folders; an empty collection returns an empty list without a query.
     */
    public List<VirtualMachine> getByFolders(Collection<Folder> folders) throws VirtualMachineServiceException {
        try {
            List<Object> criteria = new ArrayList<>(2);
            if (!folders.isEmpty()) {
                criteria.add("folder");
                criteria.add(folders);
                return gr.getMultipleByAttribute(VirtualMachine.class,
                        Restriction.asc("name").disjunction(),
                        criteria.toArray());
            }
            return Collections.emptyList();
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * All stored VMs with this BIOS UUID, across all discovery items.
     */
    public List<VirtualMachine> getByBiosUuid(String biosUuid) throws VirtualMachineServiceException {
        try {
            return gr.getMultipleByAttribute(VirtualMachine.class,
                    null, "uuid", biosUuid);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public VirtualMachine getByBiosUuid(@N VmwareDiscoveryItem di,
                                        String biosUuid,
                                        List<InetAddress> addressList) throws VirtualMachineServiceException {
        try {
            List<VirtualMachine> vmList =
                    gr.getMultipleByAttribute(VirtualMachine.class, null, "uuid", biosUuid);
            vmList.removeIf(listedVm -> !listedVm.isSameDiscoveryItem(di));

            VirtualMachine vm = null;
            if (vmList.size() == 1) {
                vm = vmList.get(0);
            } else {
                try {
                    Set<String> filterAddresses = new HashSet<>(addressList.size());
                    filterAddresses.addAll(addressList.stream().map(InetAddress::getHostAddress).collect(Collectors.toList()));
                    for (VirtualMachine virtualMachine : vmList) {
                        for (String address : virtualMachine.getIpAddresses()) {
                            if (filterAddresses.contains(address)) {
                                vm = virtualMachine;
                                break;
                            }
                        }
                        if (vm != null) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    alerter.error(e);
                }
            }
            return vm;
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    public void remove(
            VirtualMachine vm,
            boolean now
    ) throws VirtualMachineServiceException {
        try {
            // The master tenant vid is read before the entity is removed.
            String masterVid = vm.getMasterTenantVid();
            if (now) {
                gr.removeAndFlush(vm);
            } else {
                gr.remove(vm);
            }
            // From a non-master tenant, the VM's counterpart in the master tenant is removed while
            // running as master system; in the master tenant nothing more happens.
            if (masterVid != null && !MultitenancyInfoService.isMasterTenant()) {
                String tenantUuid = MultitenancyInfoService.getTenantIdentifier();
                new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        tenantInventoryDiscoverService.removeVirtualMachineInMaster(new RemoveVirtualMachineInMasterRequest(
                                masterVid, tenantUuid, CommonConstants.HvType.VMWARE));
                        return null;
                    }
                }.runAsMasterSystem();
            }
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Lock key for a VM with no stored record: morId, instance UUID and name concatenated, then an
     * underscore and the discovery item id. For example, vm-42, u1, web and id 7 give
     * vm-42u1web_7.
     */
    private String getLockIdentifier(VmIdentityInfo identity, VmwareDiscoveryItem di) {
        return identity.getMorId()
                + identity.getInstanceUuid()
                + identity.getName()
                + "_" + di.getId();
    }

    /**
     * Creates a fresh plugin instance per call, logging through both alerters, and returns its ESX
     * management service.
     */
    private EsxManagementService getEsxManagementService() throws PluginServiceException {
        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
        VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
        return plugin.getEsxManagementService();
    }

    /**
     * Return true in case vm is powered on.
     *
     * @param vm to check power state
     * @return true in case vm is powered on false otherwise.
     * @throws VirtualMachineServiceException
     */
    public boolean isRunning(VirtualMachine vm) throws VirtualMachineServiceException {
        ServiceInstance si = null;
        try {
            VmwareVmInfo vmInfo = VmwareUtils.toVmInfo(gr, vm);
            alerter.l7info(Options.prefixedBy(vm), "vmware.service.virtual.machine.is.running.proxy.transporter.info", vmInfo.getHostInfo().getProxyHostInfo());
            si = VmwareUtils.createServiceInstance(vmInfo.getHostInfo());
            com.vmware.vim25.mo.VirtualMachine rawVm = VmwareUtils.createVm(vm.getMorId(), si);
            VirtualMachineRuntimeInfo runtime = rawVm.getRuntime();
            // A missing runtime counts as not running.
            return runtime != null && runtime.getPowerState().equals(VirtualMachinePowerState.POWERED_ON);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        } finally {
            if (si != null) {
                si.close();
            }
        }
    }

    /**
     * Return true in case vm exists and is powered off
     *
     * @param vm to check power state
     * @return true in case vm is powered off false otherwise.
     * @throws VirtualMachineServiceException
     */
    public boolean isPoweredOff(VirtualMachine vm) throws VirtualMachineServiceException {
        ServiceInstance si = null;
        try {
            VmwareVmInfo vmInfo = VmwareUtils.toVmInfo(gr, vm);
            alerter.l7info(Options.prefixedBy(vm), "vmware.service.virtual.machine.is.powered.off.proxy.transporter.info", vmInfo.getHostInfo().getProxyHostInfo());
            si = VmwareUtils.createServiceInstance(vmInfo.getHostInfo());
            com.vmware.vim25.mo.VirtualMachine rawVm = VmwareUtils.createVm(vm.getMorId(), si);
            VirtualMachineRuntimeInfo runtime = rawVm.getRuntime();
            // A missing runtime counts as not powered off, just as a suspended VM does.
            return runtime != null && runtime.getPowerState().equals(VirtualMachinePowerState.POWERED_OFF);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        } finally {
            if (si != null) {
                si.close();
            }
        }
    }

    /**
     * Sums disk capacities in KB and converts the total to bytes. Disks of unknown, zero or
     * negative capacity are skipped, and for a realtime replication replica so are journal disks.
     * Example: 1048576 KB and 2097152 KB plus one disk with null capacity give 3145728 KB, which
     * is 3221225472 bytes.
     */
    static Long getVmSizeInByteByDisks(VirtualMachine vm) {
        boolean isRealtimeReplica = Boolean.TRUE.equals(vm.isRealtimeReplicationReplica());
        long sizeInKb = 0;
        for (com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk disk : vm.getVirtualDisks()) {
            //ignore journal disk size for calc vm size
            if (isRealtimeReplica && disk.getFileName() != null && RealtimeReplicationUtils.isJournalDisk(disk.getFileName())) {
                continue;
            }
            Long capacityInKb = disk.getCapacityInKb();
            if (capacityInKb != null && capacityInKb > 0) { //we dont count disks with the unknown size
                sizeInKb += capacityInKb;
            }
        }

        // sizeInKb is a long, so the product is computed in long arithmetic.
        return 1024 * sizeInKb;
    }

    /**
     * Builds the identity from retrieved properties. Without summary.config.name it returns an
     * empty identity holding only the name and morId. Config-based fields (location id, version,
     * MACs, fault tolerance) are read only when config.name is present. A custom UUID comes from a
     * fixed extra-config key, with the last matching option winning, and the name is passed
     * through unescapeVmwareUrlChars.
     */
    private static VmIdentityInfo gatherIdentityInfo(
            com.vmware.vim25.mo.VirtualMachine vmwareVm, Map<String, Object> retrieved) {
        String configSummaryName = (String) retrieved.get("summary.config.name");
        String name = (String) retrieved.get("name");
        if (configSummaryName == null) {
            return VmIdentityInfo.empty(name, vmwareVm.getMOR().getValue());
        }
        String locationId = null;
        String version = null;
        List<String> macs = new ArrayList<>(2);
        String vmConfigName = (String) retrieved.get("config.name");
        boolean ftEnabled = false;
        if (vmConfigName != null) {
            locationId = (String) retrieved.get("config.locationId");
            version = (String) retrieved.get("config.version");
            VirtualHardware hardware = (VirtualHardware) retrieved.get("config.hardware");
            if (hardware != null && hardware.getDevice() != null) {
                for (VirtualDevice device : hardware.getDevice()) {
                    if (device instanceof VirtualEthernetCard) {
                        macs.add(((VirtualEthernetCard) device).getMacAddress());
                    }
                }
            }
            // Fault tolerance counts as enabled whenever config.ftInfo is present at all.
            ftEnabled = retrieved.get("config.ftInfo") != null;
        }
        String customUuid = null;
        OptionValue[] extraOptions = retrieved.get("config.extraConfig") != null
                ? ((ArrayOfOptionValue) retrieved.get("config.extraConfig")).getOptionValue()
                : null;
        if (extraOptions != null) {
            for (OptionValue ov : extraOptions) {
                if ("nakivo.uuid".equals(ov.getKey()) && ov.getValue() != null) {
                    customUuid = ov.getValue().toString();
                }
            }
        }
        return new VmIdentityInfo(
                StringUtils.unescapeVmwareUrlChars(name),
                vmwareVm.getMOR().getValue(),
                (String) retrieved.get("summary.config.uuid"),
                (String) retrieved.get("summary.config.instanceUuid"),
                locationId,
                (String) retrieved.get("summary.config.vmPathName"),
                (String) retrieved.get("summary.config.guestId"),
                version,
                macs,
                customUuid,
                ftEnabled
        );
    }

    /**
     * Counts the VMs in this pool; errors are wrapped as ClusterServiceException.
     */
    public int countDescendantsByResourcePool(ResourcePool resourcePool) throws ClusterServiceException {
        try {
            return gr.getInstanceCount(VirtualMachine.class, Restriction.withAlias("resourcePool"),
                    "resourcePool", resourcePool);
        } catch (Throwable t) {
            throw new ClusterServiceException(t);
        }
    }

    /**
     * Counts the VMs in this cluster; errors are wrapped as ClusterServiceException.
     */
    public int countDescendantsByCluster(Cluster cluster) throws ClusterServiceException {
        try {
            return gr.getInstanceCount(VirtualMachine.class, Restriction.withAlias("cluster"),
                    "cluster", cluster);
        } catch (Throwable t) {
            throw new ClusterServiceException(t);
        }
    }

    /**
     * Counts the VMs on this host; errors are wrapped as ClusterServiceException.
     */
    public int countDescendantsByEsxHost(EsxHost esxHost) throws ClusterServiceException {
        try {
            return gr.getInstanceCount(VirtualMachine.class, Restriction.withAlias("host"),
                    "host", esxHost);
        } catch (Throwable t) {
            throw new ClusterServiceException(t);
        }
    }

    /**
     * Counts the VMs directly in this folder; errors are wrapped as FolderServiceException.
     */
    public int countDescendantsByFolder(Folder folder) throws FolderServiceException {
        try {
            return gr.getInstanceCount(VirtualMachine.class, Restriction.withAlias("folder"),
                    "folder", folder);
        } catch (Throwable t) {
            throw new FolderServiceException(t);
        }
    }

    /**
     * Powers on a VM, returning at once when it is already on. Free ESX hosts use the plugin and
     * always wait for its answer, so initiateOnly applies only to the task path, where true
     * returns as soon as the task has started.
     */
    public void powerOnVm(VirtualMachine vm, boolean initiateOnly)
            throws VirtualMachineServiceException {
        ServiceInstance si = null;
        try {
            VmwareVmInfo vmInfo = VmwareUtils.toVmInfo(gr, vm);
            VmwareHostInfo hostInfo = vmInfo.getHostInfo();
            String morId = vmInfo.getMorId();
            String vmName = vm.getName();
            alerter.l7info("vmware.services.vm.power.on.start", vmName);
            si = VmwareUtils.createServiceInstance(hostInfo);
            com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(morId, si);
            if (vmwareVm.getRuntime() != null &&
                    VirtualMachinePowerState.POWERED_ON.equals(vmwareVm.getRuntime().getPowerState())) {
                alerter.l7info("vmware.services.vm.power.on.finish2", vmName);
                return;
            }
            if (hostInfo.isFreeEsx()) {
                VmwareHypervisorHostInfo host = vmwarePluginDtoHelperService.toPluginType(hostInfo);
                EsxManagementService freeEsxMgmtService = getEsxManagementService();

                PowerOnVmRequest request = new PowerOnVmRequest()
                        .setMorId(morId)
                        .setHost(host);
                PowerOnVmResponse response = freeEsxMgmtService.powerOnVm(request);
                if (!response.isSuccess()) {
                    throw new VirtualMachineServiceException(Lang.get("vmware.services.vm.power.on.failed",
                            Utils.getDescription(response.getException())));
                }
            } else {
                Task powerOnTask = vmwareVm.powerOnVM_Task(null);
                if (initiateOnly) {
                    alerter.l7info("vmware.services.vm.power.on.finish3", vmName);
                } else {
                    String result = powerOnTask.waitForTask();
                    if (!"success".equalsIgnoreCase(result)) {
                        throw new VirtualMachineServiceException(Lang.get("vmware.services.vm.power.on.failed",
                                VmwareUtils.getTaskFailureReason(powerOnTask)));
                    }
                    alerter.l7info("vmware.services.vm.power.on.finish", vmName);
                }
            }
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        } finally {
            if (si != null) {
                si.close();
            }
        }
    }

    /**
     * Powers off a VM. A missing VM, or one already off, returns at once. Free ESX hosts use the
     * plugin. Otherwise only a powered-on VM is acted on: initiateOnly starts the power-off and
     * returns, and without it powerOffProperly runs, with any non-empty result taken as the
     * failure text. Suspended or unknown states do nothing and log the finish message.
     */
    public void powerOffVm(VirtualMachine vm, boolean initiateOnly)
            throws VirtualMachineServiceException {
        ServiceInstance si = null;
        try {
            VmwareVmInfo vmInfo = VmwareUtils.toVmInfo(gr, vm);
            VmwareHostInfo hostInfo = vmInfo.getHostInfo();
            String morId = vmInfo.getMorId();
            String vmName = vm.getName();
            alerter.l7info("vmware.services.vm.power.off.start", vmName);
            si = VmwareUtils.createServiceInstance(hostInfo);
            com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(morId, si);
            if (VmwareUtils.resolveCondition(vmwareVm) == Hierarchical.CONDITION.NOT_FOUND) {
                alerter.l7info("vmware.services.vm.power.off.finish2", morId);
                return;
            }
            if (vmwareVm.getRuntime() != null &&
                    VirtualMachinePowerState.POWERED_OFF.equals(vmwareVm.getRuntime().getPowerState())) {
                alerter.l7info("vmware.services.vm.power.off.finish3", vmName);
                return;
            }
            if (hostInfo.isFreeEsx()) {
                VmwareHypervisorHostInfo host = vmwarePluginDtoHelperService.toPluginType(hostInfo);
                EsxManagementService freeEsxMgmtService = getEsxManagementService();

                PowerOffVmRequest request = new PowerOffVmRequest()
                        .setMorId(morId)
                        .setHost(host);
                PowerOffVmResponse response = freeEsxMgmtService.powerOffVm(request);
                if (!response.isSuccess()) {
                    throw new VirtualMachineServiceException(Lang.get("vmware.services.vm.power.off.failed",
                            Utils.getDescription(response.getException())));
                }
            } else {
                if (vmwareVm.getRuntime() != null) {
                    VirtualMachinePowerState state = vmwareVm.getRuntime().getPowerState();
                    if (VirtualMachinePowerState.POWERED_ON.equals(state)) {
                        if (initiateOnly) {
                            VmwareUtils.initiatePowerOff(vmwareVm);
                            alerter.l7info("vmware.services.vm.power.off.finish4", vmName);
                            return;
                        }
                        String result = VmwareUtils.powerOffProperly(vmwareVm);
                        if (!org.apache.commons.lang3.StringUtils.isEmpty(result)) {
                            throw new VirtualMachineServiceException(Lang.get(
                                    "vmware.services.vm.power.off.failed", result));
                        }
                    }
                }
                alerter.l7info("vmware.services.vm.power.off.finish", vmName);
            }
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        } finally {
            if (si != null) {
                si.close();
            }
        }
    }

    /**
     * Returns the vids of the VM's resource pool, cluster, host and folder together with all their
     * ancestors; the set holds shared ancestors only once.
     */
    @Transactional(readOnly = true)
    public Set<String> collectParents(VirtualMachine vm)
            throws VirtualMachineServiceException {
        try {
            Set<String> parents = new HashSet<>();
            vm = gr.reattach(vm);
            collectParentsTo(vm.getResourcePool(), parents);
            collectParentsTo(vm.getCluster(), parents);
            collectParentsTo(vm.getHost(), parents);
            collectParentsTo(vm.getFolder(), parents);
            return parents;
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Adds the item itself and then each parent up to the top; a null item adds nothing.
     */
    private void collectParentsTo(Hierarchical item, Set<String> parents) {
        if (item == null) {
            return;
        }
        do {
            parents.add(InventoryTypeService.toVid((Identifiable) item));
        } while ((item = item.getParent()) != null);
    }

    /**
     * Sets supported, the not-supported reason and the warning from the device results and the
     * host version, then the realtime replication state. Supported needs at least one disk, a
     * SUPPORTED disk verdict, a host not below the version cutoff, no NVDIMM module and no
     * isVClsVm flag. Reasons follow a fixed priority: no disks, then the disk verdict, then the
     * NVDIMM module, then isVClsVm. An old host makes the VM unsupported without setting a reason.
     */
    private void updateSupportedState(EsxHost esxHost,
                                      VirtualMachine vm,
                                      UpdateVmDevicesResponse discoverDevicesResponse) throws Exception {
        UpdateVmDisksResponse disksUpdateResponse = discoverDevicesResponse.getDisksUpdateResponse();
        String esxVersion = esxHost.getIdentityInfo().getVersion();
        String esxApiVersion = esxHost.getIdentityInfo().getApiVersion();
        boolean tooOldHost = false;
        if (esxHost.getIdentityInfo() != null) {
            // Plain string comparison against 4.1: 4.0.0 is too old and 6.7.0 is not; an empty or
            // missing version never counts as too old.
            tooOldHost = esxVersion != null && !esxVersion.isEmpty() && org.apache.commons.lang3.StringUtils.compare(esxVersion, "4.1") < 0;
            if (tooOldHost) {
                alerter.l7info("vmware.services.discovery.vm.esx.not.supported", esxVersion, esxApiVersion, "9.1.1.0");
            }
        }
        boolean supported = !vm.getVirtualDisks().isEmpty()
                && disksUpdateResponse.getVmSupported().equals(UpdateVmDisksResponse.VM_DISKS_NOT_SUPPORTED.SUPPORTED)
                && !tooOldHost
                && !discoverDevicesResponse.isHasNvdimmModule()
                && !discoverDevicesResponse.isVClsVm();
        // Determine the reason why the VM is not supported and a warning, if any
        VirtualMachine.NOT_SUPPORTED_REASON notSupportedReason = null;
        VirtualMachine.WARNING_REASON warningReason = null;
        if (vm.getVirtualDisks().size() <= 0) {
            notSupportedReason = VirtualMachine.NOT_SUPPORTED_REASON.NO_DISKS;
        } else {
            switch (disksUpdateResponse.getVmSupported()) {
                case ALL_INDEPENDENT_OR_RDM_PHYSICAL:
                    notSupportedReason = VirtualMachine.NOT_SUPPORTED_REASON.ALL_DISKS_INDEPENDENT_OR_RDM_PHYSICAL;
                    break;
                case ALL_TOO_LARGE_AND_LOW_HOST_VERSION:
                    notSupportedReason = VirtualMachine.NOT_SUPPORTED_REASON.ALL_DISKS_LARGE_AND_LOW_HOST_VERSION;
                    break;
                case ONE_DISK_AT_PMEM_DATASTORE:
                    notSupportedReason = VirtualMachine.NOT_SUPPORTED_REASON.ONE_DISK_AT_PMEM_DATASTORE;
                    break;
                default:
                    if (discoverDevicesResponse.isHasNvdimmModule()) {
                        notSupportedReason = VirtualMachine.NOT_SUPPORTED_REASON.NVDIMM_MODULE_PRESENT;
                    } else if (discoverDevicesResponse.isVClsVm()) {
                        notSupportedReason = VirtualMachine.NOT_SUPPORTED_REASON.VCLS_VM;
                    }
                    break;
            }
            // Warnings are set only when the VM has disks; with no disks the warning stays null.
            switch (disksUpdateResponse.getVmWarning()) {
                case INDEPENDENT_OR_RDM_PHYSICAL:
                    warningReason = VirtualMachine.WARNING_REASON.DISK_INDEPENDENT_OR_RDM_PHYSICAL;
                    break;
                case TOO_LARGE_AND_LOW_HOST_VERSION:
                    warningReason = VirtualMachine.WARNING_REASON.DISK_LARGE_AND_LOW_HOST_VERSION;
                    break;
            }
        }
        vm.setSupported(supported);
        vm.setNotSupportedReason(notSupportedReason);
        vm.setWarningReason(warningReason);
        updateRtrSupportedState(vm);
        alerter.l7info("vmware.services.discovery.vm.supported", vm.getSupported(), notSupportedReason, warningReason);
    }

    /**
     * Realtime replication needs a non-template VM with at least one disk that supports it.
     * Otherwise the reason is VM_TEMPLATE for templates, and for other VMs it depends on whether
     * any disk has an IO filter. A proxy transporter for the VM overrides both with
     * DIRECT_CONNECT; a failure resolving it is logged and the earlier result is kept.
     */
    private void updateRtrSupportedState(VirtualMachine vm) {
        boolean rtrSupported = !vm.isVmTemplate() &&
                vm.getVirtualDisks().stream().anyMatch(com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk::isRtrSupported);
        VirtualMachine.RTR_NOT_SUPPORTED_REASON reason = null;
        if (!rtrSupported) {
            boolean hasIoFilterDisk = vm.getVirtualDisks().stream()
                    .anyMatch(com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk::hasIoFilter);
            reason = vm.isVmTemplate()
                    ? VirtualMachine.RTR_NOT_SUPPORTED_REASON.VM_TEMPLATE
                    : hasIoFilterDisk
                    ? VirtualMachine.RTR_NOT_SUPPORTED_REASON.ALL_DISKS_ARE_IDE
                    : VirtualMachine.RTR_NOT_SUPPORTED_REASON.NO_IO_FILTER;
        }
        try {
            TransporterHost transporterHost = vm.getProxyTransporterFromVm(gr);
            if (transporterHost != null) {
                rtrSupported = false;
                reason = VirtualMachine.RTR_NOT_SUPPORTED_REASON.DIRECT_CONNECT;
            }
        } catch (Exception e) {
            alerter.error(e);
        }
        vm.setRealtimeReplicationSupported(rtrSupported);
        vm.setRtrNotSupportedReason(reason);
    }

    /**
     * Takes a snapshot through the snapshot service, using host info and morId from the stored VM,
     * and returns the service's result.
     */
    public boolean createSnapshot(VirtualMachine vm, String snapshotName, String snapshotDescription) throws VirtualMachineServiceException {
        try {
            VmwareVmInfo vmInfo = VmwareUtils.toVmInfo(gr, vm);
            VmwareHostInfo hostInfo = vmInfo.getHostInfo();
            String vmMorId = vmInfo.getMorId();
            CreateSnapshotRequest request =
                    new CreateSnapshotRequest()
                            .setHostInfo(hostInfo)
                            .setSnapshotName(snapshotName)
                            .setSnapshotDescription(snapshotDescription)
                            .setVmMorId(vmMorId);
            return snapshotService.create(request);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Removes the named snapshot through the snapshot service; the third argument is passed as
     * null.
     */
    public void removeSnapshot(VirtualMachine vm, String snapshotName) throws VirtualMachineServiceException {
        try {
            snapshotService.remove(vm, snapshotName, null);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Reverts the VM to the named snapshot, using host info and morId from the stored VM.
     */
    public void revertVmToSnapshot(VirtualMachine vm, String snapshotName) throws VirtualMachineServiceException {
        try {
            VmwareVmInfo vmInfo = VmwareUtils.toVmInfo(gr, vm);
            VmwareHostInfo hostInfo = vmInfo.getHostInfo();
            String vmMorId = vmInfo.getMorId();
            RevertFromSnapshotRequest request =
                    new RevertFromSnapshotRequest()
                            .setHostInfo(hostInfo)
                            .setSnapshotName(snapshotName)
                            .setVmMorId(vmMorId);
            snapshotService.revert(request);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Collects the VMs under a vCenter: first those reached recursively through each of its
     * folders, then those of its top-level datacenters. A null vCenter yields an empty list.
     * Results are appended as returned, without removing repeats.
     */
    @Transactional(readOnly = true)
    public Collection<VirtualMachine> getAllVmByVirtualCenter(@N VirtualCenter virtualCenter)throws VirtualMachineServiceException{
        if(virtualCenter == null){
            return Collections.emptyList();
        }

        try{
            List<VirtualMachine> vms = new ArrayList<>();
            List<Folder> folders = folderService.getByVc(virtualCenter);
            if(CollectionUtils.isNotEmpty(folders)){
                for(Folder folder : folders){
                Collection<VirtualMachine> vmFolder =  getAllVmByFolder(folder);
                    if(CollectionUtils.isNotEmpty(vmFolder))
                        vms.addAll(vmFolder);
                }
            }
            Collection<Datacenter> datacenters = datacenterService.getTopLevel(virtualCenter);
            for(Datacenter datacenter: datacenters){
                Collection<VirtualMachine> datacenterVm = getAllVmByDatacenter(datacenter);
                if(CollectionUtils.isNotEmpty(datacenterVm))
                    vms.addAll(datacenterVm);
            }
            return vms;
        }
        catch (Throwable t){
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * VMs of the discovery item's vCenter, if it has one, plus those of each datacenter tied
     * directly to the item.
     */
    @Transactional(readOnly = true)
    public Collection<VirtualMachine> getAllVmByDi(VmwareDiscoveryItem di) throws VirtualMachineServiceException{
        List<VirtualMachine> vms = new ArrayList<>();
        try {
            VirtualCenter vc = virtualCenterService.getWithDiscoveryItem(di);
            if(vc != null) {
                Collection<VirtualMachine> virtualCenterVms = getAllVmByVirtualCenter(vc);
                if (CollectionUtils.isNotEmpty(virtualCenterVms))
                    vms.addAll(virtualCenterVms);
            }
            List<Datacenter> datacenters = datacenterService.getWithDiscoveryItem(di);
            for(Datacenter datacenter: datacenters){
                Collection<VirtualMachine> dataCenterVms = getAllVmByDatacenter(datacenter);
                vms.addAll(dataCenterVms);
            }
            return vms;
        }
        catch (Throwable t){
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Recursively gathers the VMs under a folder: subfolders first, then VMs on hosts or clusters
     * in the folder, then datacenters in it, then VMs whose folder is this one.
     */
    @Transactional(readOnly = true)
    public Collection<VirtualMachine> getAllVmByFolder(Folder folder) throws VirtualMachineServiceException{
        List<VirtualMachine> virtualMachines = new ArrayList<>();
        try{
            //Get subfolders
            Collection<Folder> folders = folderService.getFolderContents(folder);
            if(CollectionUtils.isNotEmpty(folders)){
                List<VirtualMachine> vmFolders = new ArrayList<>();
                for(Folder f: folders){
                    Collection<VirtualMachine> vmFolder = getAllVmByFolder(f);
                    if(CollectionUtils.isNotEmpty(vmFolder))
                        vmFolders.addAll(vmFolder);
                }
                virtualMachines.addAll(vmFolders);
            }
            Collection<EsxHost> esxHosts = esxHostService.getFolderContents(folder);
            Collection<Cluster> clusters = clusterService.getFolderContents(folder);
            List<Object> criteria = new ArrayList<>(4);
            if (!esxHosts.isEmpty()) {
                criteria.add("host");
                criteria.add(esxHosts);
            }
            if (!clusters.isEmpty()) {
                criteria.add("cluster");
                criteria.add(clusters);
            }
            // Hosts and clusters are queried together only if at least one of them exists, so an
            // empty criteria array is never sent.
            if(CollectionUtils.isNotEmpty(criteria)){
                Collection<VirtualMachine> vms = gr.getMultipleByAttribute(VirtualMachine.class,
                        Restriction.asc("name").disjunction(),
                        criteria.toArray());
                virtualMachines.addAll(vms);
            }
            List<Datacenter> dcs = datacenterService.getFolderContents(folder);
            for(Datacenter dc: dcs){
                virtualMachines.addAll(getAllVmByDatacenter(dc));
            }
            Collection<VirtualMachine> vms = getByFolder(folder);
            virtualMachines.addAll(vms);
            return virtualMachines;
        }
        catch (Throwable t){
            throw new VirtualMachineServiceException();
        }
    }

    /**
     * VMs on any host, cluster or pool of the datacenter, sorted by name; a datacenter with none
     * of these returns an empty list without a query.
     */
    @Transactional(readOnly = true)
    public Collection<VirtualMachine> getAllVmByDatacenter(Datacenter datacenter) throws VirtualMachineServiceException{
        try{
            Collection<EsxHost> esxHosts = esxHostService.getByDatacenter(datacenter);
            Collection<Cluster> clusters = clusterService.getForDatacenter(datacenter);
            Collection<ResourcePool> resourcePools = resourcePoolService.getByDatacenter(datacenter);
            List<Object> criteria = new ArrayList<>(4);
            if (!esxHosts.isEmpty()) {
                criteria.add("host");
                criteria.add(esxHosts);
            }
            if (!clusters.isEmpty()) {
                criteria.add("cluster");
                criteria.add(clusters);
            }
            if(!resourcePools.isEmpty()){
                criteria.add("resourcePool");
                criteria.add(resourcePools);
            }
            if(criteria.isEmpty()){
                return Collections.emptyList();
            }
            return gr.getMultipleByAttribute(VirtualMachine.class,
                    Restriction.asc("name").disjunction(),
                    criteria.toArray());
        }
        catch(Throwable t){
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * A device is an NVDIMM controller by type, or by a label that contains NVDIMM in any letter
     * case.
     */
    private boolean isNvDimmController(VirtualDevice device) {
        return device instanceof VirtualNVDIMMController || (device.getDeviceInfo() != null &&
                device.getDeviceInfo().getLabel().toUpperCase().contains("NVDIMM"));
    }

    /**
     * A device is an NVDIMM module by type, or by sitting on a controller already recorded as
     * NVDIMM.
     */
    private boolean isNvDimm(Set<Integer> nvdimmControllerKeys, VirtualDevice device) {
        return device instanceof VirtualNVDIMM
                || (device.getControllerKey() != null && nvdimmControllerKeys.contains(device.getControllerKey()));
    }

    /**
     * True when any extra-option key contains HDCS_AGENT and its value parses as true, ignoring
     * case: TRUE gives true, while yes or 1 give false. A null array gives false.
     */
    private boolean isVClsVm(OptionValue[] extraOptions) {
        if (extraOptions == null) {
            return false;
        }
        return Arrays.stream(extraOptions).anyMatch(optionValue ->
                optionValue.getKey().contains(HDCS_AGENT)
                        && Boolean.parseBoolean((String) optionValue.getValue()));
    }

    /**
     * Reports a new snapshot to the volatile object service as a child of the VM's morId, with the
     * snapshot id as both identifier and name; failures are only logged.
     */
    public void createSnapshotVolatileObject(VirtualMachine vm, String snapshotId) {
        try {
            ReportObjectCreatedRequest createRequest = new ReportObjectCreatedRequest()
                    .setHvType(CommonConstants.HvType.VMWARE)
                    .setIntegrationObjectType(AwsVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                    .setParentType(VmwareConstants.TYPE.VM)
                    .setParentIdentifier(vm.getMorId())
                    .setObjectType(VmwareConstants.TYPE.VMWARE_SNAPSHOT)
                    .setObjectIdentifier(snapshotId)
                    .setObjectName(snapshotId)
                    .setObsoleteImmediately(false);
            volatileObjectService.create(createRequest);
        } catch (VolatileObjectServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * Reports the removal of a snapshot identified the same way; failures are only logged.
     */
    public void reportSnapshotVolatileObjectRemoval(VirtualMachine vm, String snapshotId) {
        try {
            ReportObjectRemovedRequest removeRequest = new ReportObjectRemovedRequest()
                    .setHvType(CommonConstants.HvType.VMWARE)
                    .setIntegrationObjectType(AwsVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                    .setParentType(VmwareConstants.TYPE.VM)
                    .setParentIdentifier(vm.getMorId())
                    .setObjectType(VmwareConstants.TYPE.VMWARE_SNAPSHOT)
                    .setObjectIdentifier(snapshotId);
            volatileObjectService.reportRemoval(removeRequest);
        } catch (VolatileObjectServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * Reattaches the VM and returns its primary IP address as the entity computes it.
     */
    @Transactional(readOnly = true)
    public String getPrimaryIpAddress(VirtualMachine vm) throws VirtualMachineServiceException {
        try {
            vm = gr.reattach(vm);
            return vm.getPrimaryIpAddress();
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Builds savepoint metadata for the request's VM: vCenter, cluster, pool, host and folder ids,
     * configuration datastore, a disk-to-datastore map, a MAC-to-network map, tags, and the job
     * and retention fields from the request. Tags are read only when a vCenter exists, its version
     * supports tags and tag discovery is not skipped; a tag failure logs a warning and leaves the
     * list empty.
     */
    @Transactional(readOnly = true)
    public VmMetadata collectVmMetadata(CreateSavepointMetadataRequest vmMetadataRequest)
            throws VirtualMachineServiceException{
        try{
            VirtualMachine vm  = gr.reattach((VirtualMachine)vmMetadataRequest.getSourceObject());
            VmwareDiscoveryItem di = vm.getDiscoveryItem();
            EsxHost host = vm.getHost();
            VirtualCenter vcenter = virtualCenterService.getWithDiscoveryItem(di);
            Map<String, VmMetadata.DatastoreInfo> diskMap = new LinkedHashMap<>();
            Map<String, VmMetadata.NetworkInfo> nicMap = new LinkedHashMap<>();
            List<VmMetadata.TagInfo> tagInfoList = new ArrayList<>();
            if (vcenter != null
                    && TagService.isTagSupportedVersion(vcenter.getVersion())
                    && !vmwareDiscoveryItemService.isSkipTagDiscovery(di)) {
                try {
                    List<VmTagInfo> tagInfos = tagService.getFullTagInfos(di, vm.getMorId());
                    tagInfoList = tagInfos.stream()
                            .map(vmTagInfo -> new VmMetadata.TagInfo(
                                    vmTagInfo.getTagId(),
                                    vmTagInfo.getTagName(),
                                    vmTagInfo.getTagDescription(),
                                    vmTagInfo.getCategoryId(),
                                    vmTagInfo.getCategoryName(),
                                    vmTagInfo.getCategoryDescription(),
                                    vmTagInfo.getCategoryCardinality()))
                            .collect(Collectors.toList());
                } catch (Exception e) {
                    alerter.l7warn("vmware.services.discovery.vm.metadata.tags.failed", vm.getName(), e);
                }
            }
            VmMetadata metadata = new VmMetadata()
                    .setVcenterInstanceUuid(vcenter == null ?  null : vcenter.getInstanceUuid())
                    .setClusterMorId(vm.getCluster() == null ? null : vm.getCluster().getMorId())
                    .setResourcePoolMorId(vm.getResourcePool() == null ? null : vm.getResourcePool().getMorId())
                    .setHostUuid(host == null ? null : host.getUuid())
                    .setHostMorId(host == null ? null : host.getMorId())
                    .setVmFolderMorId(vm.getFolder() == null ? null : vm.getFolder().getMorId())
                    .setConfigurationDatastore(createDatastoreInfo(vm.getConfigLocation()))
                    .setDiskDatastoreMap(diskMap)
                    .setNicNetworkMap(nicMap)
                    .setTagInfoList(tagInfoList)
                    .setJobUuid(vmMetadataRequest.getJobUuid())
                    .setJobName(vmMetadataRequest.getJobName())
                    .setJobScheduleName(vmMetadataRequest.getJobScheduleName())
                    .setExpired(vmMetadataRequest.getExpired())
                    .setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, vmMetadataRequest.getProtectedPolicy()))
                    .setUseJobRetention(vmMetadataRequest.getUseJobRetention())
                    .setVmTemplate(vm.isVmTemplate())
                    .setBackupEncryptionInfo(vmMetadataRequest.getBackupEncryptionInfo());
            // Keyed by disk name in disk iteration order; a disk without a datastore maps to null,
            // and a repeated name keeps the last entry.
            for (com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk disk : vm.getVirtualDisks()) {
                diskMap.put(disk.getName(), createDatastoreInfo(disk.getDatastore()));
            }
            // Keyed by MAC; a NIC with no network maps to null.
            for (VirtualNic nic : vm.getVirtualNics()) {
                VmMetadata.NetworkInfo networkInfo = nic.getNetwork() == null ?
                        null : new VmMetadata.NetworkInfo(nic.getNetwork().getMorId());
                nicMap.put(nic.getMac(), networkInfo);
            }
            return metadata;
        }
        catch (Throwable t){
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * A null datastore gives null info.
     */
    private VmMetadata.DatastoreInfo createDatastoreInfo(@N Datastore datastore) {
        return datastore == null ? null:
                new VmMetadata.DatastoreInfo(datastore.getMorId(), datastore.getUrl());
    }

    /**
     * Stored non-template VMs of the discovery item whose instance UUID is one of those given.
     */
    @Transactional(readOnly = true)
    public List<VirtualMachine> getByInstanceUuids(VmwareDiscoveryItem di, String[] instanceUuids)
            throws VirtualMachineServiceException {
        try {
            di = gr.reattach(di);
            List<VirtualMachine> virtualMachines = gr.getMultipleByAttribute(VirtualMachine.class,
                    null, "instanceUuid", instanceUuids);
            Iterator<VirtualMachine> iterator = virtualMachines.iterator();
            while (iterator.hasNext()) {
                VirtualMachine vm = iterator.next();
                if (!vm.isSameDiscoveryItem(di) || vm.isVmTemplate()) {
                    iterator.remove();
                }
            }
            return virtualMachines;
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Retrieves the VM entities by their instance UUIDs, and ensures these VM
     * entities are returned in the exact order specified by {@code instanceUuids}.
     *
     * @param vmwareDiscoveryItem the discovery item the VMs must belong to
     * @param instanceUuids An ordered array containing the instance UUID of VM entities to fetch.
     * @return A list of {@link VirtualMachine} entities, sorted to match the order of {@code instanceUuids}.
     * @throws VirtualMachineServiceException If a database or internal error occurs.
     */
    @Transactional(readOnly = true)
    public List<VirtualMachine> getFaultToleranceVms(VmwareDiscoveryItem vmwareDiscoveryItem, String[] instanceUuids) throws VirtualMachineServiceException {
        // Two results with the same instance UUID would make toMap throw, and the exception is
        // wrapped.
        try {
            List<VirtualMachine> ftVms = getByInstanceUuids(vmwareDiscoveryItem, instanceUuids);
            Map<String, VirtualMachine> mapFtVMs = ftVms.stream()
                    .collect(Collectors.toMap(VirtualMachine::getInstanceUuid, Function.identity()));
            List<VirtualMachine> orderedFtVMs = new ArrayList<>();
            // Output follows the input order; a UUID with no VM is logged as an error and left
            // out. For example, [b, a, c] with only a and b stored gives [b, a].
            for (String instanceUuid : instanceUuids) {
                VirtualMachine vm = mapFtVMs.get(instanceUuid);
                if (vm != null) {
                    orderedFtVMs.add(vm);
                } else {
                    alerter.l7error("vmware.services.discovery.vm.ft.not.found", instanceUuid);
                }
            }
            return orderedFtVMs;
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Walks up the parents, reattaching each one, until a VirtualCenter is found (true) or the top
     * is reached (false); the item itself is not tested.
     */
    @Transactional(readOnly = true)
    public boolean hasVcenterParent(Hierarchical item) {
        Hierarchical parent = getParent(item);
        if (parent == null) {
            return false;
        }
        if (parent instanceof VirtualCenter) {
            return true;
        }
        return hasVcenterParent(parent);
    }

    private Hierarchical getParent(Hierarchical child) {
        return (Hierarchical) gr.reattach((Identifiable) child.getParent());
    }

    /**
     * Retrieves the corresponding Primary VM entity for a given Secondary VM.
     *
     * @param secondaryVm The secondary VM entity.
     * @return The primary VM entity, or null if none is found.
     * @throws VirtualMachineServiceException If a database or internal error occurs.
     */
    @Transactional(readOnly = true)
    public VirtualMachine getPrimaryVm(VirtualMachine secondaryVm) throws VirtualMachineServiceException {
        try {
            // The secondary's fault tolerance info names the primary by instance UUID; an empty
            // value means there is no primary.
            secondaryVm = gr.reattach(secondaryVm);
            FaultToleranceConfigInfo ftInfo = secondaryVm.getFaultToleranceConfigInfo();
            String primaryInstanceUuid = ftInfo.getPrimaryInstanceUuid();
            if (org.apache.commons.lang3.StringUtils.isEmpty(primaryInstanceUuid)) {
                return null;
            }
            List<VirtualMachine> list = getByInstanceUuids(secondaryVm.getDiscoveryItem(), new String[]{primaryInstanceUuid});
            if (list.isEmpty()) {
                return null;
            }
            // The first match must have the PRIMARY role; any other role yields null.
            VirtualMachine primaryVm = list.get(0);
            if (primaryVm.getFaultToleranceConfigInfo().getRole() == FaultToleranceConfigInfo.ROLE.PRIMARY) {
                return primaryVm;
            }   //TODO  what if we receive not primary vm (trash data)?
            return null;
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Registers the configuration at vmPath into the datacenter's VM folder as a VM rather than a
     * template, placing it in the resource pool of the host's compute resource, and waits for the
     * task. It then finds the new VM among the folder's direct children by unescaped name and
     * path. The ServiceInstance comes from the request and is not closed here. Not finding the VM
     * after a successful task throws.
     */
    public com.vmware.vim25.mo.VirtualMachine registerVm(RegisterVmRequest request)
            throws VirtualMachineServiceException {
        try {
            ServiceInstance si = request.getSi();
            String vmPath = request.getVmPath();
            String vmName = request.getVmName();
            HostSystem container = VmwareUtils.createHostSystem(request.getHostMorId(), si);
            com.vmware.vim25.mo.Datacenter dc = VmwareUtils.createDc(request.getDatacenterMorId(), si);
            com.vmware.vim25.mo.Folder vmFolder = dc.getVmFolder();

            alerter.l7info("vmware.services.vm.register.start", vmName, vmPath);
            Task task = vmFolder.registerVM_Task(vmPath, vmName, false,
                    ((ComputeResource) container.getParent()).getResourcePool(), container);
            String result = task.waitForTask();
            if (!"success".equalsIgnoreCase(result)) {
                throw new VirtualMachineServiceException(Lang.get(
                        "vmware.services.vm.register.failed", VmwareUtils.getTaskFailureReason(task)));
            } else {
                ManagedEntity[] allVms = vmFolder.getChildEntity();
                for (ManagedEntity managedEntity : allVms) {
                    if (managedEntity instanceof com.vmware.vim25.mo.VirtualMachine) {
                        com.vmware.vim25.mo.VirtualMachine vm = (com.vmware.vim25.mo.VirtualMachine) managedEntity;
                        if (vmName.equals(StringUtils.unescapeVmwareUrlChars(vm.getName())) && vmPath.equals(VmwareUtils.getVmPath(vm))) {
                            return vm;
                        }
                    }
                }
            }
            throw new VirtualMachineServiceException(Lang.get("vmware.services.vm.register.failed2", vmName));
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Unregisters the VM with the given morId; try-with-resources closes the connection.
     */
    public void unregisterVm(VmwareDiscoveryItem di, String vmMorId)
            throws VirtualMachineServiceException {
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, di)) {
            com.vmware.vim25.mo.VirtualMachine vm = VmwareUtils.createVm(vmMorId, si);
            vm.unregisterVM();
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Delegates the count straight to the DAO, with no wrapping of errors.
     */
    @Transactional(readOnly = true)
    public CountVmTypesResponse countVmTypes(List<String> vidList) {
        return virtualMachineDao.countVmTypes(vidList);
    }

    /**
     * Loads any inventory object by vid and casts it; a vid of another type fails the cast, and
     * that failure is wrapped.
     */
    @Transactional(readOnly = true)
    public VirtualMachine getByVid(String vid) throws VirtualMachineServiceException {
        try {
            return (VirtualMachine) InventoryUtils.get(gr, vid);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Delegates to the DAO for the master tenant vids of VMs on the given hosts.
     */
    @Transactional(readOnly = true)
    public List<String> getVmMastertenantVids(List<Long> hostIds) {
        return virtualMachineDao.getVmMastertenantVids(hostIds);
    }

    /**
     * Returns discovered virtual machines which are in Cluster, Esx Host, Resource Pool, or VC
     *
     * @param parent     cluster, esx host, resource pool, or vc of inventory
     * @param vidToSkip  vids of inventory items to exclude
     * @return discovered virtual machines
     */
    public List<VirtualMachine> collectChildVirtualMachines(Identifiable parent, List<String> vidToSkip)
            throws VirtualMachineServiceException {
        try {
            List<VirtualMachine> vmList;
            // A VM folder is resolved by folder membership, including every subfolder not skipped;
            // any other parent is resolved by host, cluster and pool membership.
            if (parent instanceof Folder && ((Folder) parent).isVmFolder()) {
                Folder parentFolder = (Folder) parent;
                Set<Folder> folders = new HashSet<>(2);
                folders.add(parentFolder);
                getChildVmFolders(folders, parentFolder, vidToSkip);
                vmList = getByFolders(folders);
            } else {
                Set<EsxHost> esxHosts = new HashSet<>(10);
                Set<Cluster> clusters = new HashSet<>(10);
                Set<ResourcePool> resourcePools = new HashSet<>(10);
                getChildVmContainers(esxHosts, clusters, resourcePools, parent, vidToSkip);
                // The query is skipped when nothing was collected, since getByAnyOf would
                // otherwise receive no criteria.
                if (esxHosts.isEmpty() && clusters.isEmpty() && resourcePools.isEmpty()) {
                    vmList = Collections.emptyList();
                } else {
                    vmList = getByAnyOf(esxHosts, clusters, resourcePools);
                }
            }
            return vmList;
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Collects esx hosts, clusters and resource pools which are under the parent inventory.
     *
     * @param esxHosts      collection to be filled with esx hosts
     * @param clusters      collection to be filled with clusters
     * @param resourcePools collection to be filled with resource pools
     * @param parent        vc, datacenter, cluster, esx host, resource pool or folder
     * @param vidToSkip     vids of inventory items to exclude
     */
    private void getChildVmContainers(
            Set<EsxHost> esxHosts,
            Set<Cluster> clusters,
            Set<ResourcePool> resourcePools,
            Identifiable parent,
            List<String> vidToSkip
    ) throws EsxHostServiceException, ClusterServiceException, ResourcePoolServiceException, FolderServiceException {

        // The type comes from the parent's class; types without a case throw
        // FeatureNotSupportedException.
        VmwareConstants.TYPE type = VmwareConstants.TYPE.getByClass(parent);
        switch (type) {
            case VMWARE_VC:
                esxHosts.addAll(esxHostService.getByVc((VirtualCenter) parent));
                clusters.addAll(clusterService.getByVc((VirtualCenter) parent));
                break;
            case VMWARE_DATACENTER:
                esxHosts.addAll(esxHostService.getByDatacenter((Datacenter) parent));
                clusters.addAll(clusterService.getForDatacenter((Datacenter) parent));
                break;
            // A cluster adds itself and all of its hosts.
            case VMWARE_CLUSTER:
                esxHosts.addAll(esxHostService.getByCluster((Cluster) parent));
                clusters.add((Cluster) parent);
                break;
            case VMWARE_ESX:
                esxHosts.add((EsxHost) parent);
                break;
            // A pool adds itself and recurses into each child pool that is not skipped.
            case VMWARE_RESOURCE_POOL:
                resourcePools.add((ResourcePool) parent);
                Collection<ResourcePool> childPools =
                        resourcePoolService.getResourcePoolContents((ResourcePool) parent);
                for (ResourcePool resourcePool : childPools) {
                    if (vidToSkip.contains(InventoryTypeService.toVid(resourcePool))) {
                        continue;
                    }
                    getChildVmContainers(esxHosts, clusters, resourcePools, resourcePool, vidToSkip);
                }
                break;
            case VMWARE_FOLDER:
                // The folder's hosts and clusters are added before any skip check; the final
                // filter removes the skipped ones.
                Collection<EsxHost> childHosts = esxHostService.getFolderContents((Folder) parent);
                Collection<Cluster> childClusters = clusterService.getFolderContents((Folder) parent);
                esxHosts.addAll(childHosts);
                clusters.addAll(childClusters);
                // Recursing into a host only adds that same host to the set again.
                for (EsxHost esxHost : childHosts) {
                    if (vidToSkip.contains(InventoryTypeService.toVid(esxHost))) {
                        continue;
                    }
                    getChildVmContainers(esxHosts, clusters, resourcePools, esxHost, vidToSkip);
                }
                for (Cluster cluster : childClusters) {
                    if (vidToSkip.contains(InventoryTypeService.toVid(cluster))) {
                        continue;
                    }
                    getChildVmContainers(esxHosts, clusters, resourcePools, cluster, vidToSkip);
                }
                Collection<Folder> folders = folderService.getFolderContents((Folder) parent);
                for (Folder folder : folders) {
                    if (vidToSkip.contains(InventoryTypeService.toVid(folder))) {
                        continue;
                    }
                    getChildVmContainers(esxHosts, clusters, resourcePools, folder, vidToSkip);
                }
                break;
            default:
                throw new FeatureNotSupportedException("unsupported parent type");
        }

        // The final filter runs at every recursion level and removes skipped items that a case
        // above added directly.
        if (!vidToSkip.isEmpty()) {
            esxHosts.removeIf(it -> vidToSkip.contains(InventoryTypeService.toVid(it)));
            clusters.removeIf(it -> vidToSkip.contains(InventoryTypeService.toVid(it)));
            resourcePools.removeIf(it -> vidToSkip.contains(InventoryTypeService.toVid(it)));
        }
    }

    /**
     * Adds every subfolder below parentFolder, depth first; a skipped folder is left out together
     * with its whole subtree.
     */
    private void getChildVmFolders(Set<Folder> folders, Folder parentFolder, List<String> vidToSkip) throws FolderServiceException {
        Collection<Folder> childFolders = folderService.getFolderContents(parentFolder);
        for (Folder folder : childFolders) {
            if (vidToSkip.contains(InventoryTypeService.toVid(folder))) {
                continue;
            }
            folders.add(folder);
            getChildVmFolders(folders, folder, vidToSkip);
        }
    }
}
