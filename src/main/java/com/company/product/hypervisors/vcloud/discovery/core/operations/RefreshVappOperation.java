/*
 * Refreshes stored vApps against vCloud Director. run groups the given vApps by discovery item,
 * then for each group waits for that item's host lock, refreshes the group in doRefresh and
 * releases the lock. doRefresh opens one VcloudService per discovery item, fetches each vApp's
 * record and details by UUID, hands them to VappService.store, and closes the service afterwards.
 * A failure for one vApp is recorded as an INACCESSIBLE condition instead of aborting the batch,
 * and the stop listener is polled between vApps.
 */
package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.hypervisors.vcloud.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.context.UpdateDiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.services.VappService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VcloudDirectorService;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VappServiceException;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDiscoveryServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.libs.vcloud.model.VAppDetails;
import com.company.product.libs.vcloud.model.VAppRecord;
import com.company.product.libs.vcloud.service.VcloudService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.util.version.VersionService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("VcloudRefreshVappOperation")
public class RefreshVappOperation extends AbstractRefreshSourceItemOperation {

    @Autowired
    private VcloudDirectorService vcloudDirectorService;
    @Autowired
    private VappService vappService;

    /**
     * Any failure other than VcloudDiscoveryServiceException is wrapped in one, so callers see a
     * single exception type. A lock that cannot be obtained ends the whole run, and later
     * discovery-item groups are left unrefreshed.
     */
    public void run(List<Vapp> vApps, StopListener stopListener) throws VcloudDiscoveryServiceException {
        try {
            Map<Long, List<Vapp>> diToVappList = createVappRefreshInfo(vApps);
            for (Long diId : diToVappList.keySet()) {
                boolean locked = false;
                // The discovery item is loaded again by id here rather than reused from the
                // grouping step, and its host name is the lock key for the whole group.
                VcloudDiscoveryItem di = gr.get(VcloudDiscoveryItem.class, diId);
                try {
                    if (!(locked = waitForLock(di.getHost(), stopListener))) return;
                    doRefresh(di, diToVappList.get(diId), stopListener);
                } finally {
                    // locked stays false when waitForLock returned false or threw, so a release
                    // only ever pairs with a lock that was actually taken.
                    if (locked) releaseLock(di.getHost());
                }
            }
        } catch (VcloudDiscoveryServiceException e) {
            throw e;
        } catch (Throwable e) {
            throw new VcloudDiscoveryServiceException(e);
        }
    }

    private void doRefresh(VcloudDiscoveryItem di, List<Vapp> vappList, StopListener stopListener) throws Exception {
        // Outside production mode nothing is contacted and no vApp condition is changed.
        if (!VersionService.isProductionMode()) return;

        VcloudService vCloudService = null;
        try {
            Hierarchical.CONDITION condition = null;
            try {
                // If the connection fails, the error is alerted and every vApp in the group is
                // marked INACCESSIBLE before returning, so run's loop goes on to the next group.
                vCloudService = VcloudUtils.createVcloudService(di);
            } catch (Throwable e) {
                alerter.error(e);
                condition = Hierarchical.CONDITION.INACCESSIBLE;
                markAs(vappList, condition);
                return;
            }

            for (Vapp vapp : vappList) {
                // check if STOP is requested before processing the next vapp
                if (stopListener.isStopped()) {
                    return;
                }

                try {
                    // The loop variable is replaced by the object gr.reattach returns, so the UUID
                    // below and the failure marking read from that object.
                    vapp = gr.reattach(vapp);

                    // The director and the update context are rebuilt for each vApp, and the
                    // context ties what store writes to this discovery item and director.
                    VcloudDirector vcloudDirector = vcloudDirectorService.getWithDiscoveryItem(di);
                    DiscoveryContext context = new UpdateDiscoveryContext(di, vcloudDirector);
                    // Details are derived from the record fetched by UUID, so a failed lookup at
                    // either step lands in the catch below.
                    VAppRecord record = vCloudService.getVappByUuid(vapp.getUuid());
                    VAppDetails vAppDetails = vCloudService.getVAppDetails(record);
                    vapp = vappService.store(record, vAppDetails, context);
                } catch (Throwable e) {
                    // A failure for one vApp marks only that vApp INACCESSIBLE, and the loop
                    // carries on with the next one.
                    markAs(vapp, Hierarchical.CONDITION.INACCESSIBLE);
                }
            }
        } catch (Throwable e) {
            // Errors that escape the per-vApp handling are rethrown as VappServiceException.
            throw new VappServiceException(e);
        } finally {
            if (vCloudService != null) {
                try {
                    // Close failures are alerted and swallowed, so they neither hide an earlier
                    // exception nor stop run from releasing the lock.
                    vCloudService.close();
                } catch (Throwable e) {
                    alerter.error(e);
                }
            }
        }
    }

    /**
     * Groups vApps by discovery item id inside gr.readAndReturn. For example, A and B on item 7
     * and C on item 9 give {7: [A, B], 9: [C]}. Input order is kept within each list, HashMap
     * leaves the order of groups unspecified, and a vApp listed twice appears twice.
     */
    private Map<Long, List<Vapp>> createVappRefreshInfo(final List<Vapp> vapps) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() throws Exception {
                Map<Long, List<Vapp>> diToVappList = new HashMap<Long, List<Vapp>>();
                for (Vapp vapp : vapps) {
                    vapp = gr.reattach(vapp);
                    VcloudDiscoveryItem di = vapp.getDiscoveryItem();
                    List<Vapp> vappList = diToVappList.get(di.getId());
                    if (vappList == null) {
                        vappList = new ArrayList<Vapp>();
                        vappList.add(vapp);
                        diToVappList.put(di.getId(), vappList);
                    } else {
                        vappList.add(vapp);
                    }
                }
                return (T) diToVappList;
            }
        });
    }

}
