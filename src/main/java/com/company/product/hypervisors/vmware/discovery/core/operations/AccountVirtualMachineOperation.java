/*
 * Discovers one VMware virtual machine by its managed object id. run hands off to doAccount, which
 * opens a vSphere ServiceInstance for the request's datacenter and builds a DiscoveryRequest with
 * a merge context. It then loads the VM's properties through FaultToleranceService and passes the
 * resulting name-to-value map to the virtual machine service's discover. On a non-master tenant in
 * multitenancy mode, createVmInMasterIfAny then copies the discovered VM to the master tenant and
 * records the vid of its parent there. Failures in run and doAccount surface as
 * VmwareDiscoveryServiceException, while failures in the master copy are only reported through the
 * alerter.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.vmware.discovery.core.call.DiscoveryRequest;
import com.company.product.hypervisors.vmware.discovery.core.context.MergeVmDiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.services.VmwareDiscoveryItemService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.faultTolerance.FaultToleranceService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.call.CreateVirtualMachineForMasterRequest;
import com.company.product.services.multitenancy.core.call.UpdateAssignedVidRequest;
import com.company.product.services.multitenancy.discovery.TenantInventoryDiscoverService;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Discovers a single virtual machine.
 *
 */
@Component("VmwareAccountVirtualMachineOperation")
public class AccountVirtualMachineOperation extends AbstractVmwareDiscoveryOperation {

    /**
     * Creates the VM's copy in the master tenant and updates the assigned vid that links it to its
     * parent.
     */
    @Autowired
    private TenantInventoryDiscoverService tenantInventoryDiscoverService;

    /**
     * Fetches the VM's properties and turns the returned object content into a map keyed by
     * property name.
     */
    @Autowired
    private FaultToleranceService faultToleranceService;

    /**
     * Decides, per discovery item, whether tag discovery is skipped for the context.
     */
    @Autowired
    private VmwareDiscoveryItemService vmwareDiscoveryItemService;

    /**
     * Run discover
     */
    public AccountVirtualMachineResponse run(AccountVirtualMachineRequest request)
            throws VmwareDiscoveryServiceException {
        try {
            // The replica flags are not used by discovery itself; they are only forwarded to the
            // master copy request.
            return doAccount(request.getMorId(), gr.reattach(request.getDatacenter()), request.isReplica(), request.isRealtimeReplica());
        } catch (Throwable t) {
            // Any Throwable, errors included, is wrapped, so callers only ever see
            // VmwareDiscoveryServiceException.
            throw new VmwareDiscoveryServiceException(t);
        }
    }

    /**
     * Really handle discover
     */
    private AccountVirtualMachineResponse doAccount(final String morId, final Datacenter datacenter, boolean isReplica, boolean isRealtimeReplica)
            throws VmwareDiscoveryServiceException {
        // A one-element array lets the anonymous closure assign the ServiceInstance, because
        // captured locals must be effectively final; the finally block reads it back to close the
        // connection.
        final ServiceInstance[] serviceInstance = new ServiceInstance[1];
        serviceInstance[0] = null;
        try {
            // create ServiceInstance
            DiscoveryRequest request = (DiscoveryRequest) gr.readAndReturn(new ExecuteAndReturnClosure() {

                @Override
                public <T> T execute() throws Exception {
                    // The context is built from this local copy of the datacenter taken inside the
                    // closure, not from the outer parameter.
                    Datacenter localDc = gr.reattach(datacenter);
                    // Once this assignment happens, the finally block closes the instance even if
                    // createVm or the context construction below throws.
                    serviceInstance[0] = VmwareUtils.createServiceInstance(gr, localDc);
                    VirtualMachine vmwareVm = VmwareUtils.createVm(morId, serviceInstance[0]);

                    // create context
                    MergeVmDiscoveryContext context = new MergeVmDiscoveryContext(localDc.getDiscoveryItem(), localDc,
                            vmwareDiscoveryItemService.isSkipTagDiscovery(localDc.getDiscoveryItem()));
                    // The unchecked cast returns the DiscoveryRequest as T; the caller casts it
                    // back to DiscoveryRequest.
                    return (T) new DiscoveryRequest(vmwareVm, context);
                }
            });
            final VirtualMachine vmwareVm = request.getTarget();

            // load all vm properties
            List<VirtualMachine> vmList = Collections.singletonList(vmwareVm);
            // Properties are fetched for a single-element list, and the result is keyed by the
            // managed object reference value, which is why the lookup below uses
            // getMOR().getValue().
            Map<String, ObjectContent> contentByMor = faultToleranceService.retrieveVmProperties(
                    serviceInstance[0].getVimService(), serviceInstance[0].getServiceContent().getPropertyCollector(),
                    vmList, 0, 1);

            ObjectContent objContent = contentByMor.get(vmwareVm.getMOR().getValue());
            // A missing entry stops discovery with an exception that names the MOR value, which
            // the outer catch then wraps once more.
            if (objContent == null) {
                throw new VmwareDiscoveryServiceException(
                        "VM properties are not available: " + vmwareVm.getMOR().getValue());
            }

            Map<String, Object> valueByName = faultToleranceService
                    .mapDynamicPropertyValueByName(serviceInstance[0].getServerConnection(), objContent);

            // discover virtual machine
            com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine discoveredVm = virtualMachineService.discover(valueByName, request);
            //create vm in master in case we're in multitenancy mode
            createVmInMasterIfAny(discoveredVm, isReplica, isRealtimeReplica);

            // The response pairs the discovered VM with the skip reason recorded in the discovery
            // context, if any.
            return new AccountVirtualMachineResponse(gr.reattach(discoveredVm),
                    request.getContext().getSkipReason());
        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        } finally {
            // The null check covers failures that happen before createServiceInstance has
            // returned.
            if (serviceInstance[0] != null) {
                serviceInstance[0].close();
            }
        }
    }

    /**Create vm in master in case of multitenancy mode
     * @param discoveredVm discovered vm, might be null
     */
    private void createVmInMasterIfAny(final com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine discoveredVm,
                                       boolean isReplica, boolean isRealtimeReplica) {
        // discover may return null, and then nothing is copied to the master tenant.
        if (discoveredVm == null) {
            return;
        }
        // Any failure in the master copy is sent to the alerter and swallowed, so the local
        // discovery result is still returned.
        try {
            Datastore configLocation = gr.reattach(discoveredVm.getConfigLocation());
            // The copy is made only when all four checks pass: multitenancy is on, this tenant is
            // not the master, the config datastore is assigned, and the VM has no master vid yet.
            // The last check keeps a repeated discovery from copying the same VM again.
            if (MultitenancyInfoService.isMultitenancyModeEnabled() && !MultitenancyInfoService.isMasterTenant()
                    && MultiTenantUtils.isAssignedDatastore(configLocation)
                    && discoveredVm.getMasterTenantVid() == null) {
                // The master copy request identifies the VM by its local id and the current
                // tenant's identifier, with VMWARE as the hypervisor type.
                CreateVirtualMachineForMasterRequest createVirtualMachineForMasterRequest =
                        new CreateVirtualMachineForMasterRequest(CommonConstants.HvType.VMWARE,
                                discoveredVm.getId(), MultitenancyInfoService.getTenantIdentifier());
                createVirtualMachineForMasterRequest.setReplica(isReplica);
                createVirtualMachineForMasterRequest.setRealtimeReplica(isRealtimeReplica);
                com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine savedVm =
                        (com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine) tenantInventoryDiscoverService
                        .createVirtualMachineFromLocalToMaster(createVirtualMachineForMasterRequest);

                String parentMasterVid = null;
                // The folder is reattached once here because it serves both the type test and the
                // vid lookup below.
                Folder folder = savedVm.getFolder() != null ? gr.reattach(savedVm.getFolder()) : null;

                // The parent is chosen in a fixed order: resource pool, then a folder whose type
                // is not VM, then host, then cluster. For example, a VM with both a resource pool
                // and a host takes the resource pool's master vid. If none of them apply,
                // parentMasterVid stays null and is sent as null.
                if (savedVm.getResourcePool() != null) {
                    parentMasterVid = gr.reattach(savedVm.getResourcePool()).getMasterTenantVid();
                } else if (folder != null && VmwareConstants.FOLDER_TYPE.VM != folder.getType()) {
                    parentMasterVid = folder.getMasterTenantVid();
                } else if (savedVm.getHost() != null) {
                    parentMasterVid = gr.reattach(savedVm.getHost()).getMasterTenantVid();
                } else if (savedVm.getCluster() != null) {
                    parentMasterVid = gr.reattach(savedVm.getCluster()).getMasterTenantVid();
                }
                // Links the saved VM's master vid to the chosen parent vid for this tenant.
                tenantInventoryDiscoverService.updateAssignedVid(
                        new UpdateAssignedVidRequest(savedVm.getMasterTenantVid(),
                                parentMasterVid, MultitenancyInfoService.getTenantIdentifier(), CommonConstants.HvType.VMWARE));
            }
        } catch (Throwable t) {
            // just log
            alerter.error(t);
        }
    }
}
