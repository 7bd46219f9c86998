package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.hypervisors.vcloud.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.operations.RefreshVappOperation;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VappServiceException;
import com.company.product.libs.vcloud.model.VAppDetails;
import com.company.product.libs.vcloud.model.VAppRecord;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.utils.DatetimeUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads, stores, refreshes and removes the vApps of a vCloud Director.
 */
@Service("VcloudVappService")
public class VappService {

    /**
     * vCloud ids are URNs such as urn:vcloud:vapp:UUID; the stored uuid is the last part.
     */
    private static final String VAPP_URN_PREFIX = "urn:vcloud:vapp:";

    private static final String DISCOVERY_ITEM = "discoveryItem";

    @Autowired
    private GenericResolver gr;

    @Lazy
    @Autowired
    private RefreshVappOperation refreshVappOperation;

    /**
     * The vApps stored under the discovery item.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public List<Vapp> getWithDiscoveryItem(VcloudDiscoveryItem di) {
        return gr.getMultipleByAttribute(Vapp.class, null, DISCOVERY_ITEM, di);
    }

    /**
     * Removes the vApps, skipping those already gone. Their VMs must be removed first.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void remove(Collection<Vapp> vapps) {
        for (Vapp vapp : vapps) {
            Vapp local = gr.reattach(vapp);
            if (local != null) {
                gr.remove(local);
            }
        }
    }

    /**
     * Stores what vCloud reports for a vApp: the stored vApp of that uuid is updated, or a new one
     * is created in the VDC that the record names. The vApp is marked NORMAL.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public Vapp store(VAppRecord record, VAppDetails details, DiscoveryContext context) throws VappServiceException {
        VcloudDiscoveryItem di = gr.reattach(context.getDiscoveryItem());
        String uuid = toUuid(details.getId());
        if (uuid == null) {
            throw new VappServiceException("vApp '" + record.getName() + "' has no id");
        }
        DateTime now = DatetimeUtils.getCurrentDatetime();
        Vapp vapp = gr.getSingleByAttribute(Vapp.class, null, "uuid", uuid, DISCOVERY_ITEM, di);
        if (vapp == null) {
            VirtualDatacenter vdc = gr.getSingleByAttribute(VirtualDatacenter.class, null, "name", record.getVdcName(),
                    DISCOVERY_ITEM, di);
            if (vdc == null) {
                throw new VappServiceException("VDC '" + record.getVdcName() + "' of vApp '" + record.getName() + "' is not known");
            }
            vapp = new Vapp().setDiscoveryItem(di).setVdc(vdc).setUuid(uuid).setAdded(now);
        }
        String status = record.getStatus();
        vapp.setName(details.getName() != null ? details.getName() : record.getName())
                .setDescription(details.getDescription())
                .setOwnerName(record.getOwnerName())
                .setIsDeployed(details.getDeployed() != null ? details.getDeployed() : record.getIsDeployed())
                .setStatus(status)
                .setPowerState(toPowerState(status))
                .setUpdated(now);
        vapp.setCondition(Hierarchical.CONDITION.NORMAL);
        return gr.save(vapp);
    }

    /**
     * Refreshes the vApp from vCloud; it is not stopped halfway.
     */
    public void refresh(Vapp vapp) throws Exception {
        refreshVappOperation.run(Collections.singletonList(vapp), () -> false);
    }

    /**
     * The uuid out of a vCloud URN; the id itself when it is no URN.
     */
    static String toUuid(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        return id.startsWith(VAPP_URN_PREFIX) ? id.substring(VAPP_URN_PREFIX.length()) : id;
    }

    /**
     * The power state for a vCloud status name such as POWERED_ON; UNKNOWN for the others.
     */
    static VmSummaryProvider.POWER_STATE toPowerState(String status) {
        if (status == null) {
            return VmSummaryProvider.POWER_STATE.UNKNOWN;
        }
        switch (status) {
        case "POWERED_ON":
            return VmSummaryProvider.POWER_STATE.ON;
        case "POWERED_OFF":
            return VmSummaryProvider.POWER_STATE.OFF;
        case "SUSPENDED":
            return VmSummaryProvider.POWER_STATE.SUSPENDED;
        default:
            return VmSummaryProvider.POWER_STATE.UNKNOWN;
        }
    }
}
