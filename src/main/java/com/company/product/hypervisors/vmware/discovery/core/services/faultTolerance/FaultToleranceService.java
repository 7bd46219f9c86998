/*
 * Discovers the fault tolerance (FT) setup of a VMware primary VM and its secondaries and stores
 * it on the persisted VirtualMachine entities. discoverFaultToleranceVms lists the primary plus
 * every secondary, then fetches their vSphere properties in batches through the property
 * collector. Each property set becomes a name-to-value map that VirtualMachineService turns into
 * an entity. The entities and their raw FT data then go together to discoverFtConfig, which
 * decides support, builds the FT role info and saves each VM. retrieveVmProperties retries a
 * failed batch one VM at a time unless the failure is a connection problem, and detectPrimaryVm
 * resolves the primary of a stored FT VM.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.faultTolerance;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.call.DiscoveryRequest;
import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.FtInfoDiscovery;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxIdentityInfo;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.FaultToleranceConfigInfo;
import com.vmware.vim25.FaultTolerancePrimaryConfigInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RetrieveOptions;
import com.vmware.vim25.RetrieveResult;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.util.MorUtil;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FaultToleranceService {

    /**
     * Value of the vSphere FT role field that isPrimaryFtVm treats as primary; any other role
     * value counts as secondary.
     */
    private final static int PRIMARY_FT_VM = 1;
    
    /**
     * Number of VMs whose properties are fetched in one property-collector call during
     * discoverFaultToleranceVms.
     */
    public static final int COLLECT_VM_BATCH_SIZE = 100;
    
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter                      alerter;
    @Autowired
    private VirtualMachineService        virtualMachineService;
    @Autowired
    private GenericResolver                 gr;

    /**
     * Applies FT discovery results to each VM in the map and saves it. The work runs in one
     * transaction and any Throwable is wrapped, so a failure on one VM rolls back the updates to
     * all of them.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void discoverFtConfig(Map<VirtualMachine, FtInfoDiscovery> vmToConfig) throws FaultToleranceConfigServiceException {
        try {
            for (Map.Entry<VirtualMachine, FtInfoDiscovery> entry : vmToConfig.entrySet()) {
                FtInfoDiscovery ftInfoDiscovery = entry.getValue();
                FaultToleranceConfigInfo vmwareFaultToleranceInfo = ftInfoDiscovery.getFtInfo();
                VirtualMachine vm = entry.getKey();

                // The VM is skipped only if three things hold: vSphere reports no FT, no FT info
                // is stored, and the config instanceUuid is absent or unchanged. A VM whose FT was
                // switched off still passes, so its stored FT info gets cleared below.
                if (vmwareFaultToleranceInfo == null
                        && vm.getFaultToleranceConfigInfo() == null
                        && (ftInfoDiscovery.getVmConfigInstanceUuid() == null || ftInfoDiscovery.getVmConfigInstanceUuid().equals(vm.getInstanceUuid()))) {
                    // No fault tolerance information and the instanceUuid matches the current VM,
                    // do nothing.
                    continue;
                }
                // The entity is reattached before its host, supported flag and FT info are read or
                // changed, because the changes are saved through gr.
                vm = gr.reattach(vm);
                
                boolean supported = vm.getSupported();
                VirtualMachine.NOT_SUPPORTED_REASON notSupportedReason = null;
                boolean ftEnabled = vmwareFaultToleranceInfo != null;
                // Support is only re-evaluated for a VM that is currently supported and has FT. A
                // VM that was already unsupported keeps its earlier reason.
                if (supported && ftEnabled) {
                    EsxIdentityInfo hostIdentity = vm.getHost() == null ? null : vm.getHost().getIdentityInfo();
                    String esxVersion = hostIdentity == null ? null : hostIdentity.getVersion();
                    // StringUtils.compare is a plain string comparison that ranks null below any
                    // string. A VM with no host or no version therefore becomes unsupported, as
                    // does "5.5". "6.0" and "6.7" pass this check.
                    if (StringUtils.compare(esxVersion, "6.0") < 0) {                        
                        supported  = false;
                        notSupportedReason = VirtualMachine.NOT_SUPPORTED_REASON.VERSION_NOT_SUPPORT_FT; 
                    } else if (!virtualMachineService.hasVcenterParent(vm)) {
                        supported  = false;
                        notSupportedReason = VirtualMachine.NOT_SUPPORTED_REASON.LU_NOT_SUPPORT_FT; 
                    } else if (!isPrimaryFtVm(vmwareFaultToleranceInfo)) {
                        supported = false;
                    }
                    if (!supported) {
                        alerter.l7info("vmware.services.discovery.vm.not.support.ft", new Object[] { InventoryTypeService.toVid(vm),  notSupportedReason != null ? notSupportedReason : Lang.get("vmware.services.discovery.vm.secondary")});
                    } 
                    // The reason is written even when the VM stays supported, which sets it to
                    // null.
                    vm.setSupported(supported);
                    vm.setNotSupportedReason(notSupportedReason);
                }
                // The VM's instanceUuid is read here, before the config value may replace it
                // below, so the FT info records the uuid stored before this discovery.
                com.company.product.hypervisors.vmware.discovery.core.model.FaultToleranceConfigInfo ftInfo = getFtConfigInfo(vmwareFaultToleranceInfo, vm.getInstanceUuid());

                if (ftInfo != null) {
                    alerter.l7info("vmware.services.discovery.vm.ft", new Object[] { InventoryTypeService.toVid(vm), ftInfo.getRole().name() });
                } 
                // A null ftInfo, meaning FT is now off, clears the stored FT info.
                vm.updateFaultToleranceInfo(ftInfo);
                if (ftInfoDiscovery.getVmConfigInstanceUuid() != null) {
                    vm.setInstanceUuid(ftInfoDiscovery.getVmConfigInstanceUuid());
                }
                gr.save(vm);
            }
        } catch (Throwable t) {
            throw new FaultToleranceConfigServiceException(t);
        }
    }

    /**
     * Converts vSphere FT data into the model form. Role is PRIMARY when the vSphere role equals
     * PRIMARY_FT_VM and SECONDARY otherwise; the instance uuid list is taken from vSphere and the
     * VM's own uuid from the caller. Returns null when FT is off.
     */
    private com.company.product.hypervisors.vmware.discovery.core.model.FaultToleranceConfigInfo getFtConfigInfo(FaultToleranceConfigInfo vmwareFaultToleranceInfo, String instanceUuid) {
        if (vmwareFaultToleranceInfo == null) {
            return null;
        }
        com.company.product.hypervisors.vmware.discovery.core.model.FaultToleranceConfigInfo ftInfo = new com.company.product.hypervisors.vmware.discovery.core.model.FaultToleranceConfigInfo();
        ftInfo.setInstanceUuids(vmwareFaultToleranceInfo.getInstanceUuids());
        ftInfo.setRole(isPrimaryFtVm(vmwareFaultToleranceInfo) ? com.company.product.hypervisors.vmware.discovery.core.model.FaultToleranceConfigInfo.ROLE.PRIMARY
                : com.company.product.hypervisors.vmware.discovery.core.model.FaultToleranceConfigInfo.ROLE.SECONDARY);

        ftInfo.setInstanceUuid(instanceUuid);
        return ftInfo;

    }
    
    private boolean isPrimaryFtVm(FaultToleranceConfigInfo faultToleranceConfigInfo) {
        return faultToleranceConfigInfo != null && faultToleranceConfigInfo.getRole() == PRIMARY_FT_VM;
    }
    
    /**
     * Precondition: the primary's config.ftInfo must be a FaultTolerancePrimaryConfigInfo. Any
     * other type makes the cast fail, and the error is wrapped in
     * FaultToleranceConfigServiceException like every other failure here.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void discoverFaultToleranceVms(com.vmware.vim25.mo.VirtualMachine primaryVmwareVm, DiscoveryContext context, ServiceInstance si) throws FaultToleranceConfigServiceException {
        try {
            List<com.vmware.vim25.mo.VirtualMachine> ftVms = new ArrayList<>();
            ftVms.add(primaryVmwareVm);
            FaultTolerancePrimaryConfigInfo ftPrimaryConfigInfo = (FaultTolerancePrimaryConfigInfo) primaryVmwareVm.getConfig().getFtInfo();
                
            ManagedObjectReference[] secondariesVms = ftPrimaryConfigInfo.getSecondaries();
                
            for (ManagedObjectReference secondary : secondariesVms) {
                // Secondaries are rebuilt from their MOR values, so the list holds the primary at
                // index 0 followed by each secondary in vSphere's order.
                com.vmware.vim25.mo.VirtualMachine secondaryVM = VmwareUtils.createVm(secondary.getValue(), si);
                ftVms.add(secondaryVM);
            }
            
            Map<VirtualMachine, FtInfoDiscovery> vmToFtInfo = new HashMap<>();
            
            Map<String, ObjectContent> contentByMor = null;
            int collectVmBatchSize = COLLECT_VM_BATCH_SIZE;
            for (int i = 0; i< ftVms.size(); i++) {
                com.vmware.vim25.mo.VirtualMachine vmwareVm = ftVms.get(i);
                DiscoveryRequest request = new DiscoveryRequest(vmwareVm, context);
                // Properties are fetched again only at the start of each batch. With one primary
                // and two secondaries, only i = 0 fetches, and that call covers indices 0 to 2.
                // With 250 VMs, fetches happen at 0, 100 and 200.
                if (i % collectVmBatchSize == 0) {
                    contentByMor = retrieveVmProperties(si.getVimService(), si.getServiceContent().getPropertyCollector(), ftVms, i, collectVmBatchSize);
                }
                // Content is missing when the per-VM retry dropped this VM or the server returned
                // nothing for it. Such a VM is skipped without error.
                ObjectContent objContent = contentByMor.get(vmwareVm.getMOR().getValue());
                if (objContent != null) {
                    Map<String, Object> valueByName = mapDynamicPropertyValueByName(si.getServerConnection(), objContent);
                    VirtualMachine vm = virtualMachineService.discover(valueByName, request);
                    if (vm != null) {
                        // The snapshot property may be absent, in which case a null snapshot info
                        // is passed on.
                        virtualMachineService.discoverSavepoints(vm, (VirtualMachineSnapshotInfo)valueByName.get("snapshot"));
                        vm = virtualMachineService.updateIsReplicaFlag(vm);
                        // Only VMs whose config.name came back are put into the FT pass; the
                        // others are discovered but their FT state is left as it was.
                        if (valueByName.get("config.name") != null) {
                            FtInfoDiscovery ftInfoDiscovery = new FtInfoDiscovery().setVmConfigInstanceUuid((String)valueByName.get("config.instanceUuid"))
                                    .setFtInfo((FaultToleranceConfigInfo)valueByName.get("config.ftInfo"));
                            vmToFtInfo.put(vm, ftInfoDiscovery);
                        }
                    }
                } 
            }
            // FT configuration is applied once, after every VM in the group has been discovered.
            discoverFtConfig(vmToFtInfo);
        } catch (Throwable t) {
            throw new FaultToleranceConfigServiceException(t);
        }
    }
    
    
    /**
     * Returns the primary VM of an FT group, paired with a flag. The flag is true when the given
     * VM is not itself primary and the primary had to be looked up. The VM must have stored FT
     * info; otherwise isPrimary fails and the error is wrapped.
     */
    @Transactional(readOnly = true)
    public Pair<com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine, Boolean> detectPrimaryVm(VirtualMachine ftVm) throws FaultToleranceConfigServiceException {
        try{
            ftVm = gr.reattach(ftVm);
            com.company.product.hypervisors.vmware.discovery.core.model.FaultToleranceConfigInfo ftInfo = ftVm.getFaultToleranceConfigInfo();
            boolean hasFTStateChange = false;
            VirtualMachine primaryVm;
            if (!ftInfo.isPrimary()) {
                primaryVm = virtualMachineService.getPrimaryVm(ftVm);
                hasFTStateChange = true;
            } else {
                primaryVm = ftVm;
            }
            return new ImmutablePair<com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine, Boolean>(primaryVm, hasFTStateChange);
        } catch (Throwable e) {
            throw new FaultToleranceConfigServiceException(e);
        }
    }
    
    /**
     * Flattens an ObjectContent into a map from property path to value. ManagedObjectReference
     * values are turned into managed objects bound to the given connection, so runtime.host, for
     * example, is a usable object. Null content, an empty property set or null properties give an
     * empty map or no entry.
     */
    public Map<String, Object> mapDynamicPropertyValueByName(ServerConnection serverConnection, ObjectContent objContent) {
        Map<String, Object> valueByName = new HashMap<>();
        if (objContent != null && objContent.getPropSet() != null) {
            for (DynamicProperty property : objContent.getPropSet()) {
                if (property != null) {
                    Object value = property.getVal();
                    valueByName.put(property.getName(), value instanceof ManagedObjectReference ? 
                            MorUtil.createExactManagedObject(serverConnection, (ManagedObjectReference)value) : value);
                }
            }
            return valueByName;
        } else {
            return valueByName;
        }
    }
    
    /**
     * Fetches one batch and, if that fails for a reason other than a lost connection, fetches each
     * VM of the batch alone. For example, when the batch at indices 0 to 99 hits a server fault,
     * it is retried as 100 single calls. VMs that still fail are logged and left out, and a
     * connection failure in any single call ends the loop. A one-VM batch, or a connection failure
     * on the whole batch, is rethrown unchanged.
     */
    public Map<String, ObjectContent> retrieveVmProperties(VimPortType vimService, ManagedObjectReference pCollectorRef,
            List<com.vmware.vim25.mo.VirtualMachine> vmList, int startIndex, int batchSize) throws Exception {
        try {
            return doRetrieveVmProperties(vimService, pCollectorRef, vmList, startIndex, batchSize);
        } catch (Exception e) {
            int endIndex = Math.min(startIndex + batchSize, vmList.size());
            if (endIndex - startIndex > 1 && !isCommunicationFailure(e)) {
                alerter.l7warn("vmware.services.discovery.vm.batch.properties.failed",
                        new Object[] { startIndex, endIndex - 1, Utils.getRootCause(e).getMessage() });
                Map<String, ObjectContent> contentByMor = new HashMap<>();
                for (int i = startIndex; i < endIndex; i++) {
                    try {
                        contentByMor.putAll(doRetrieveVmProperties(vimService, pCollectorRef, vmList, i, 1));
                    } catch (Exception vmError) {
                        if (isCommunicationFailure(vmError)) {
                            throw vmError;
                        }
                        alerter.l7warn("vmware.services.discovery.vm.properties.failed", new Object[] { vmList.get(i).getMOR().getValue(), Utils.getRootCause(vmError).getMessage() });
                    }
                }
                return contentByMor;
            } else {
                throw e;
            }
        }
    }

    /**
     * Walks the cause chain looking for an IOException that is not a RemoteException.
     * RemoteException and its subclasses are treated as per-object errors that allow the fallback;
     * other IO errors mean the connection itself failed.
     */
    private static boolean isCommunicationFailure(Throwable t) {
        for (Throwable cause = t; cause != null; cause = cause.getCause()) {
            if (cause instanceof IOException && !(cause instanceof RemoteException)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one filter that asks for the listed VirtualMachine properties of the VMs from
     * startIndex up to, but not including, startIndex + batchSize, capped at the list size. The
     * results are collected across continuation pages into a map keyed by MOR value.
     */
    private Map<String, ObjectContent> doRetrieveVmProperties(VimPortType vimService, ManagedObjectReference pCollectorRef,
            List<com.vmware.vim25.mo.VirtualMachine> vmList, int startIndex, int batchSize) throws Exception {
        PropertySpec pSpec = new PropertySpec();
        pSpec.setType("VirtualMachine");
        pSpec.setPathSet(new String[] { "name", "overallStatus", "parent", "resourcePool", "storage", "snapshot", "layoutEx", "config.name", "config.instanceUuid", "config.locationId", "config.version",
                "config.guestId", "config.changeTrackingEnabled", "config.ftInfo", "config.extraConfig", "config.hardware", "config.files.vmPathName", "summary.overallStatus", "summary.guest",
                "summary.config.name", "summary.config.template", "summary.config.uuid", "summary.config.instanceUuid", "summary.config.numCpu", "summary.config.memorySizeMB",
                "summary.config.annotation", "summary.config.vmPathName", "summary.config.guestId", "runtime.host", "runtime.powerState", "guest.ipAddress", "guest.guestId" });
        int endIndex = Math.min(startIndex + batchSize, vmList.size());
        
        ObjectSpec[] objectSpecs = new ObjectSpec[endIndex - startIndex];
        for (int i = startIndex; i < endIndex; i++) {
            objectSpecs[i - startIndex] = new ObjectSpec();
            objectSpecs[i - startIndex].setObj(vmList.get(i).getMOR());
        }
        PropertyFilterSpec pFilterSpec = new PropertyFilterSpec();
        pFilterSpec.setObjectSet(objectSpecs);
        pFilterSpec.setPropSet(new PropertySpec[] { pSpec });
        PropertyFilterSpec[] pFilterSpecs = { pFilterSpec };
        RetrieveOptions retrieveOptions = new RetrieveOptions();
        // The page size is capped at the slice size; results beyond it arrive through continuation
        // tokens.
        retrieveOptions.setMaxObjects(objectSpecs.length);
        Map<String, ObjectContent> contentByMor = new HashMap<>();
        RetrieveResult retrieveResult = vimService.retrievePropertiesEx(pCollectorRef, pFilterSpecs, retrieveOptions);
        String token = null;
        try {
            while (retrieveResult != null) {
                token = retrieveResult.getToken();
                if (retrieveResult.getObjects() != null) {
                    for (ObjectContent objContent : retrieveResult.getObjects()) {
                        if (objContent != null && objContent.getObj() != null) {
                            contentByMor.put(objContent.getObj().getValue(), objContent);
                        }
                    }
                }
    
                // A null token means the last page has been read.
                if (token == null) {
                    break;
                }
                retrieveResult = vimService.continueRetrievePropertiesEx(pCollectorRef, token);
            }
            // The token is cleared on success so the finally block cancels only a retrieval left
            // open by an exception.
            token = null;
            return contentByMor;
        } finally {
            if (token != null) {
                try {
                    // release the retrieval still open on the server after a failure
                    vimService.cancelRetrievePropertiesEx(pCollectorRef, token);
                } catch (Throwable t) {
                    // A failed cancel is only logged, so the exception that caused the cancel is
                    // the one that propagates.
                    alerter.error(t);
                }
            }
        }
    }
}
