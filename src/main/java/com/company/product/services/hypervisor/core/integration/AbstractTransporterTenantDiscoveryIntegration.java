package com.company.product.services.hypervisor.core.integration;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.multitenancy.core.call.TransporterTenantDiscoveryRequest;
import com.company.product.services.multitenancy.core.call.UpdateTenantTransporterRequest;
import com.company.product.services.multitenancy.discovery.call.AssignTransportersPerTypeResponse;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Keeps a tenant's copies of the transporters of one type that the master tenant assigns to it.
 * A copy carries the master's settings and state and points back to it through masterTenantVid;
 * subclasses copy their deployment info and link it to the tenant's own inventory items.
 */
public abstract class AbstractTransporterTenantDiscoveryIntegration implements HypervisorTransporterTenantDiscoveryIntegration {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    protected Alerter alerter;

    /**
     * Copies every assigned transporter into the tenant and removes the tenant's copies of the
     * transporters of this type that are no longer assigned. A transporter that cannot be copied
     * is reported as a critical error; the others are still copied.
     */
    @Override
    public AssignTransportersPerTypeResponse assignTransporterToLocalTenant(TransporterTenantDiscoveryRequest request) throws Exception {
        AssignTransportersPerTypeResponse response = new AssignTransportersPerTypeResponse();
        List<String> masterVids = request.getTransMasterVid();
        for (String masterVid : masterVids) {
            try {
                syncTransporter(masterVid, request.getTenantUuid());
            } catch (Throwable t) {
                alerter.error(t);
                response.setHasCriticalError(true);
            }
        }
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                for (TransporterHost local : gr.getAll(TransporterHost.class)) {
                    if (local.getMasterTenantVid() != null && !masterVids.contains(local.getMasterTenantVid())
                            && local.getType() != null && local.getType().name().equals(getType().name())) {
                        gr.remove(local);
                    }
                }
                return null;
            }
        }.runAsSystem(request.getTenantUuid());
        return response;
    }

    @Override
    public void updateTenantTransporterToLocal(UpdateTenantTransporterRequest request) throws Exception {
        syncTransporter(request.getTransporterMasterVid(), request.getTenantUuid());
    }

    /**
     * Creates or updates the tenant's copy of the master transporter.
     */
    protected void syncTransporter(String masterVid, String tenantUuid) throws Exception {
        final TransporterHost master = new RunAsClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                return gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <R> R execute() {
                        TransporterHost th = InventoryUtils.get(gr, masterVid);
                        gr.initialize(th.getRuntimeInfo());
                        gr.initialize(th.getStateInfo());
                        return (R) th;
                    }
                });
            }
        }.runAsMasterSystem();

        final TransporterHost local = new RunAsClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                TransporterHost copy = gr.getSingleByAttribute(TransporterHost.class, null, "masterTenantVid", masterVid);
                if (copy == null) {
                    copy = new TransporterHost()
                            .setMasterTenantVid(masterVid)
                            .setStateInfo(master.getStateInfo().cloneInstance())
                            .setRuntimeInfo(new RuntimeInfo())
                            .setAdded(DatetimeUtils.getCurrentDatetime());
                    copyFields(master, copy);
                    cloneExtraInfo(master, copy);
                } else {
                    copyFields(master, copy);
                    copy.getStateInfo().setState(master.getState()).setStatus(StateInfo.STATUS.NONE)
                            .setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                    updateExtraInfo(master, copy);
                }
                return (T) gr.save(copy);
            }
        }.runAsSystem(tenantUuid);

        updateEntityRelationship(local, tenantUuid);
    }

    private static void copyFields(TransporterHost master, TransporterHost local) {
        local.setName(master.getName())
                .setDescription(master.getDescription())
                .setType(master.getType())
                .setHostNoRollback(master.getHost())
                .setPort(master.getPort())
                .setPublicIp(master.getPublicIp())
                .setPublicPort(master.getPublicPort())
                .setInternalIp(master.getInternalIp())
                .setInternalPort(master.getInternalPort())
                .setDataPortRangeStart(master.getDataPortRangeStart())
                .setDataPortRangeEnd(master.getDataPortRangeEnd())
                .setLoadFactor(master.getLoadFactor())
                .setAdditionalLoadFactor(master.getAdditionalLoadFactor())
                .setLoggingLevel(master.getLoggingLevel())
                .setIsProxyTransporter(master.getIsProxyTransporter())
                .setDirectConnectType(master.getDirectConnectType())
                .setDirectConnectStatus(master.getDirectConnectStatus())
                .setIsOutOfDate(master.getIsOutOfDate())
                .setLocal(false)
                .setPreventModification(true)
                .setFirewalled(master.getFirewalled())
                .setUpdated(DatetimeUtils.getCurrentDatetime());
        local.applyEditChanges();
        RuntimeInfo source = master.getRuntimeInfo();
        if (source != null) {
            local.getRuntimeInfo()
                    .setUuid(source.getUuid())
                    .setVersion(source.getVersion())
                    .setOs(source.getOs())
                    .setFingerprint(source.getFingerprint())
                    .setKey(source.getKey())
                    .setCertificate(source.getCertificate())
                    .setNotBefore(source.getNotBefore())
                    .setNotAfter(source.getNotAfter());
        }
    }

    /**
     * Sets up the deployment info of a new copy. Transporters of types without deployment info
     * need nothing.
     */
    protected void cloneExtraInfo(TransporterHost master, TransporterHost local) throws Exception {
    }

    /**
     * Brings the deployment info of an existing copy up to date. Transporters of types without
     * deployment info need nothing.
     */
    protected void updateExtraInfo(TransporterHost master, TransporterHost local) throws Exception {
    }

    /**
     * Links the copy's deployment info to the tenant's own inventory items.
     */
    protected abstract void updateEntityRelationship(TransporterHost local, String tenantUuid) throws Exception;
}
