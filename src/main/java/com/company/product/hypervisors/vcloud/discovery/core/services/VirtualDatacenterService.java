package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.libs.vcloud.service.VcloudService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads, refreshes and removes the stored virtual datacenters (VDCs) of a vCloud Director.
 */
@Service("VcloudVirtualDatacenterService")
public class VirtualDatacenterService {

    private static final String DISCOVERY_ITEM = "discoveryItem";
    private static final String USED_IN_VDC = "usedInVdc";

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * The VDCs stored under the discovery item.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public List<VirtualDatacenter> getWithDiscoveryItem(VcloudDiscoveryItem di) {
        return gr.getMultipleByAttribute(VirtualDatacenter.class, null, DISCOVERY_ITEM, di);
    }

    /**
     * Removes the VDCs with their storage profiles, skipping those already gone. The vApps in them
     * must be removed first.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void remove(Collection<VirtualDatacenter> virtualDatacenters) {
        for (VirtualDatacenter virtualDatacenter : virtualDatacenters) {
            VirtualDatacenter local = gr.reattach(virtualDatacenter);
            if (local == null) {
                continue;
            }
            for (VdcStorageProfile profile : gr.getMultipleByAttribute(VdcStorageProfile.class, null, USED_IN_VDC, local)) {
                gr.remove(profile);
            }
            gr.remove(local);
        }
    }

    /**
     * Checks that the VDC's director can be signed in to and stores the outcome as the VDC's
     * condition, with the time of the check. Outside production mode the VDC is simply marked
     * NORMAL.
     */
    public void refresh(final VirtualDatacenter vdc) throws Exception {
        final Long diId = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() {
                return (T) gr.reattach(vdc).getDiscoveryItem().getId();
            }
        });
        final VcloudDiscoveryItem di = gr.get(VcloudDiscoveryItem.class, diId);
        Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
        if (VersionService.isProductionMode()) {
            try (VcloudService vcloudService = VcloudUtils.createVcloudService(di)) {
                alerter.debug("vCloud Director {} reachable for VDC {}", di.getHost(), vdc.getId());
            } catch (Throwable t) {
                alerter.error(t);
                condition = Hierarchical.CONDITION.INACCESSIBLE;
            }
        }
        final Hierarchical.CONDITION result = condition;
        gr.write(() -> {
            VirtualDatacenter local = gr.reattach(vdc);
            if (local != null) {
                local.setUpdated(DatetimeUtils.getCurrentDatetime()).setCondition(result);
            }
        });
    }
}
