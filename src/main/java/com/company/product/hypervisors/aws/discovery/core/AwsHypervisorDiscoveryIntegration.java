package com.company.product.hypervisors.aws.discovery.core;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshAmiRequest;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshInstanceRequest;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.StateInfo;
import com.company.product.hypervisors.aws.discovery.core.operations.RefreshAmiOperation;
import com.company.product.hypervisors.aws.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.aws.discovery.core.operations.RefreshInstanceOperation;
import com.company.product.hypervisors.aws.discovery.core.operations.RefreshInstancePowerStateOperation;
import com.company.product.hypervisors.aws.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.aws.discovery.core.services.AmiService;
import com.company.product.hypervisors.aws.discovery.core.services.Ec2InstanceService;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryServiceFactory;
import com.company.product.hypervisors.aws.transporter.core.AwsTransporterHostService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.core.call.CollectSupportInformationForHostsResponse;
import com.company.product.services.hypervisor.core.call.DescribeExceptionResponse;
import com.company.product.services.hypervisor.core.call.DestroyVirtualMachineRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.services.hypervisor.core.call.GetVirtualMachinesRequest;
import com.company.product.services.hypervisor.core.call.ListTransporterHostResponse;
import com.company.product.services.hypervisor.core.call.RefreshAllRequest;
import com.company.product.services.hypervisor.core.call.RefreshRequest;
import com.company.product.services.hypervisor.core.call.RemoveDiscoveryItemRequest;
import com.company.product.services.hypervisor.core.integration.AbstractHypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The hypervisor discovery integration of AWS EC2: refreshes and removes AWS accounts, and
 * refreshes, checks, powers and destroys their EC2 instances and replica AMIs. An account has no
 * hosts, clusters or snapshots of its own. Outside production mode no AWS call is made: an
 * instance is refreshed with its account by the emulated discovery, checked and powered as the
 * inventory holds it, and a destroyed instance or AMI only leaves the inventory.
 */
@Component
public class AwsHypervisorDiscoveryIntegration extends AbstractHypervisorDiscoveryIntegration {

    @Autowired
    @Lazy
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;
    @Autowired
    @Lazy
    private RefreshInstanceOperation refreshInstanceOperation;
    @Autowired
    @Lazy
    private RefreshAmiOperation refreshAmiOperation;
    @Autowired
    @Lazy
    private RefreshInstancePowerStateOperation refreshInstancePowerStateOperation;
    @Autowired
    @Lazy
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;
    @Autowired
    @Lazy
    private Ec2InstanceService ec2InstanceService;
    @Autowired
    @Lazy
    private AmiService amiService;
    @Autowired
    @Lazy
    private AwsTransporterHostService awsTransporterHostService;

    @Override
    public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
        run(() -> refreshDiscoveryItemOperation.run((AwsDiscoveryItem) request.getDiscoveryItem(), request.isSkipOnLockFail()));
    }

    @Override
    public void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        refreshAll(request, AwsDiscoveryItem.class);
    }

    @Override
    public Storage refresh(Storage storage) throws HypervisorDiscoveryServiceException {
        throw new HypervisorDiscoveryServiceException(new FeatureNotSupportedException());
    }

    /**
     * An instance is discovered again by its id, an AMI by its image id; outside production mode an
     * instance is refreshed with its account.
     */
    @Override
    public VirtualMachine refresh(VirtualMachine virtualMachine, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        return call(() -> {
            if (virtualMachine instanceof Ami ami) {
                refreshAmiOperation.run(new RefreshAmiRequest().setAmi(ami));
            } else if (!(virtualMachine instanceof Ec2Instance instance)) {
                throw new FeatureNotSupportedException();
            } else if (VersionService.isProductionMode()) {
                refreshInstanceOperation.run(new RefreshInstanceRequest().setEc2Instance(instance));
            } else {
                refreshDiscoveryItemOperation.refresh(getDiscoveryItem(instance));
            }
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() {
                    return (T) gr.reattach(virtualMachine);
                }
            });
        });
    }

    /**
     * Outside production mode the instances are refreshed once per account.
     */
    @Override
    public void refresh(Collection<SourceItem> sourceItems, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        Map<Long, SourceItem> onePerAccount = new LinkedHashMap<>();
        for (SourceItem item : sourceItems) {
            if (item instanceof Ec2Instance instance && !VersionService.isProductionMode()) {
                onePerAccount.putIfAbsent(call(() -> getDiscoveryItem(instance).getId()), item);
            } else {
                refresh((VirtualMachine) item, stopListener);
            }
        }
        for (SourceItem item : onePerAccount.values()) {
            refresh((VirtualMachine) item, stopListener);
        }
    }

    @Override
    public boolean exists(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        return exists(virtualMachine, vm -> vm instanceof Ami ami ? discoverImage(ami) : ec2InstanceService.exists((Ec2Instance) vm));
    }

    /**
     * An AMI never runs.
     */
    @Override
    public boolean isRunning(SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
        return !(sourceItem instanceof Ami) && isRunning(sourceItem, Ec2Instance.class, ec2InstanceService::isRunning);
    }

    @Override
    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        return removeDiscoveryItemOperation.canRun(discoveryItem);
    }

    @Override
    public OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        return canRemoveTransporters(discoveryItem, () -> awsTransporterHostService.getTransportersByDi((AwsDiscoveryItem) discoveryItem),
                th -> Collections.emptyList());
    }

    @Override
    public ListTransporterHostResponse getDependentAssignedTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        return getAssignedTransporters(() -> awsTransporterHostService.getTransportersByDi((AwsDiscoveryItem) discoveryItem));
    }

    /**
     * The transporters of the account, when asked for, are removed before the account.
     */
    @Override
    public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        removeTransporters(request, () -> awsTransporterHostService.getTransportersByDi((AwsDiscoveryItem) request.getDiscoveryItem()));
        removeDiscoveryItemOperation.run(request.getDiscoveryItem());
    }

    /**
     * An instance is terminated, an AMI deregistered with the images of its recovery points; each
     * then leaves the inventory with what belongs to it.
     */
    @Override
    public void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws HypervisorDiscoveryServiceException {
        run(() -> {
            SourceItem item = request.getVirtualMachine();
            if (item instanceof Ec2Instance instance) {
                if (VersionService.isProductionMode()) {
                    ec2InstanceService.destroyInstance(instance);
                }
                gr.write(() -> {
                    Ec2Instance local = gr.reattach(instance);
                    gr.remove(new ArrayList<>(local.getVolumes()));
                    gr.remove(new ArrayList<>(local.getNetworkInterfaces()));
                    gr.remove(local);
                });
            } else if (item instanceof Ami ami) {
                if (VersionService.isProductionMode()) {
                    amiService.removeSavepoints(ami, gr.readAndReturn(new ExecuteAndReturnClosure() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public <T> T execute() {
                            Ami local = gr.reattach(ami);
                            return (T) (local.getSavepoints() == null ? new ArrayList<Savepoint>() : new ArrayList<>(local.getSavepoints()));
                        }
                    }));
                }
                gr.write(() -> {
                    Ami local = gr.reattach(ami);
                    List<Savepoint> savepoints = local.getSavepoints() == null ? List.of() : new ArrayList<>(local.getSavepoints());
                    gr.remove(local);
                    gr.remove(savepoints);
                });
            } else {
                throw new FeatureNotSupportedException();
            }
        });
    }

    @Override
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException {
        refreshOrphaned(reason, AwsDiscoveryItem.class,
                () -> gr.getMultipleByAttribute(AwsDiscoveryItem.class, Restriction.withAlias("stateInfo"),
                        "stateInfo.status", StateInfo.STATUS.getIntermediateStates()),
                di -> refreshDiscoveryItemOperation.run(di, true));
    }

    @Override
    public DescribeExceptionResponse describeException(Throwable cause) {
        if (AwsUtils.isNotAuthorizedException(cause) || AwsUtils.isNotAuthorizedException(Utils.getRootCause(cause))) {
            return new DescribeExceptionResponse(DescribeExceptionResponse.EXCEPTION_TYPE.AUTHORIZATION, Utils.getDescription(cause));
        }
        return super.describeException(cause);
    }

    @Override
    public VirtualHost refresh(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        throw new HypervisorDiscoveryServiceException(new FeatureNotSupportedException());
    }

    @Override
    public String getDiFromVirtualHost(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        throw new HypervisorDiscoveryServiceException(new FeatureNotSupportedException());
    }

    @Override
    public Collection<? extends VirtualHost> getClusterContents(VirtualCluster virtualCluster) throws HypervisorDiscoveryServiceException {
        throw new HypervisorDiscoveryServiceException(new FeatureNotSupportedException());
    }

    /**
     * Outside production mode the instance takes the state asked for in the inventory.
     */
    @Override
    public void changeVmPowerState(ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException {
        changeVmPowerState(request, Ec2Instance.class, (vm, powerState) -> vm.setState(powerState == VmSummaryProvider.POWER_STATE.ON
                        ? Ec2Instance.STATE.RUNNING : Ec2Instance.STATE.STOPPED).setUpdated(DatetimeUtils.getCurrentDatetime()),
                vm -> ec2InstanceService.powerOnInstance(vm, false, null), vm -> ec2InstanceService.powerOffInstance(vm, false, null));
    }

    /**
     * Outside production mode, and for an AMI, the stored state stands.
     */
    @Override
    public void refreshVmPowerState(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        if (VersionService.isProductionMode() && virtualMachine instanceof Ec2Instance instance) {
            run(() -> refreshInstancePowerStateOperation.run(instance));
        }
    }

    /**
     * An account has no hosts.
     */
    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException {
        return new CollectSupportInformationForHostsResponse().setHostInfoList(new ArrayList<>());
    }

    @Override
    public DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException {
        throw new HypervisorDiscoveryServiceException(new FeatureNotSupportedException());
    }

    @Override
    public List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request) throws HypervisorDiscoveryServiceException {
        throw new HypervisorDiscoveryServiceException(new FeatureNotSupportedException());
    }

    @Override
    public void destroyNetwork(Identifiable discoveryItem, String networkNames) throws HypervisorDiscoveryServiceException {
        throw new HypervisorDiscoveryServiceException(new FeatureNotSupportedException());
    }

    /**
     * An instance is reached through no host.
     */
    @Override
    public HostInfo getHostInfoByVid(String vid) throws HypervisorDiscoveryServiceException {
        return null;
    }

    private AwsDiscoveryItem getDiscoveryItem(Ec2Instance instance) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() {
                return (T) gr.reattach(instance).getRegion().getDiscoveryItem();
            }
        });
    }

    private boolean discoverImage(Ami ami) throws Exception {
        Ami local = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() {
                Ami reattached = gr.reattach(ami);
                reattached.getRegion().getDiscoveryItem().getId();
                return (T) reattached;
            }
        });
        return DiscoveryServiceFactory.create().discoverImage(local.getRegion().getDiscoveryItem(), local.getRegion().getUuid(),
                local.getAmiId(), DatetimeUtils.getCurrentDatetime()) != null;
    }
}
