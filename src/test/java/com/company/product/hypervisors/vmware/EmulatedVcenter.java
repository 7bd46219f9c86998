package com.company.product.hypervisors.vmware;

import com.company.product.bootstrap.RunningProduct;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.StateInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;


/**
 * The VMware discovery items of emulated vSphere hosts, as an imported bundle or an older installation brings them (no router call
 * creates one): put in the running product's database through its own services once per test JVM, then refreshed over the emulated
 * vSphere, which seeds each host with a datacenter, an ESXi host, a datastore, a network and two VMs.
 */
public final class EmulatedVcenter {

    public static final String[] HOSTS = {"vcenter-a.emulated.test", "vcenter-b.emulated.test"};

    private static List<Long> ids;

    private EmulatedVcenter() {
    }

    /**
     * Starts the product unless it runs, adds and refreshes the two discovery items unless they are there, and answers their ids.
     */
    public static synchronized List<Long> discoveryItemIds() throws Exception {
        if (ids == null) {
            RunningProduct.start();
            GenericResolver gr = bean(GenericResolver.class);
            RefreshDiscoveryItemOperation refresh = (RefreshDiscoveryItemOperation) bean("VmwareRefreshDiscoveryItemOperation");
            List<Long> added = new ArrayList<>();
            for (String host : HOSTS) {
                VmwareDiscoveryItem di = new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        VmwareDiscoveryItem item = gr.writeAndReturn(new ExecuteAndReturnClosure() {
                            @SuppressWarnings("unchecked")
                            @Override
                            public <R> R execute() {
                                return (R) gr.save(new VmwareDiscoveryItem().setType(VmwareDiscoveryItem.TYPE.VC).setName(host).setHost(host)
                                    .setPort(443).setUsername("administrator@vsphere.local").setPassword("emulated")
                                    .setStateInfo(StateInfo.createAfterInitialCreationState()).setAdded(DatetimeUtils.getCurrentDatetime())
                                    .setUpdated(DatetimeUtils.getCurrentDatetime()).setPreventModification(false).setConfirmToProceed(false)
                                    .setConfirmed(true).setEsx5plusIsManagedByVcAlarmShown(false));
                            }
                        });
                        RefreshDiscoveryItemRequest request = new RefreshDiscoveryItemRequest().setDiscoveryItem(item);
                        request.setAsync(false);
                        refresh.run(request);
                        @SuppressWarnings("unchecked")
                        T result = (T) item;
                        return result;
                    }
                }.runAsMasterSystem();
                added.add(di.getId());
            }
            ids = added;
        }
        return ids;
    }

    /**
     * The bean of the type in the running product's root context.
     */
    public static <T> T bean(Class<T> type) throws Exception {
        return RunningProduct.context().getBean(type);
    }

    /**
     * The bean of the name in the running product's root context.
     */
    public static Object bean(String name) throws Exception {
        return RunningProduct.context().getBean(name);
    }
}
