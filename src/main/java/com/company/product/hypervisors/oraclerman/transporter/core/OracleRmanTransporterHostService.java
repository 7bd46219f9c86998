/*
 * Finds transporter hosts that carry Oracle RMAN deployment info and relates them to discovery
 * items. getOracleRmanTransporters loads every host whose deployment info is not null through the
 * GenericResolver. The two lookups by discovery item reattach the given item and then scan that
 * list: one collects each host whose deployment lists an item with the same id, and the other
 * returns the first host on the same host as the item. The last two methods run inside
 * gr.readAndReturn, reattach the given host there and read its deployment's discovery items before
 * the read ends.
 */
package com.company.product.hypervisors.oraclerman.transporter.core;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.transporter.core.model.OracleRmanDeploymentInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.transporter.transporterHost.TransporterHostServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OracleRmanTransporterHostService {

    @Autowired
    private GenericResolver gr;

    /**
     * Any Throwable from the lookup, including errors, is rethrown wrapped in
     * TransporterHostServiceException, so callers deal with a single checked type.
     */
    public List<TransporterHost> getOracleRmanTransporters() throws TransporterHostServiceException {
        try {
            // Only hosts whose oracleRmanDeploymentInfo is not null are returned, so each host in
            // the list has deployment info.
            Filter filter = Filter.create(FilterCriterion.create("oracleRmanDeploymentInfo", FilterCriterion.TYPE.NOT_NULL));
            return gr.getList(TransporterHost.class, filter).getList();

        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<TransporterHost> getTransportersByDi(OracleRmanDiscoveryItem di) throws OracleRmanTransporterHostServiceException {
        try {
            // The rest of the method uses the reattached instance that gr returns, not the
            // argument it was given.
            di = gr.reattach(di);

            List<TransporterHost> result = new ArrayList<>();

            // Go over DB's transporters, check for is re related to given DI and return list.

            List<TransporterHost> allTransporters = getOracleRmanTransporters();

            for (TransporterHost th : allTransporters) {
                OracleRmanDeploymentInfo deploymentInfo = th.getOracleRmanDeploymentInfo();
                // Skips any host without deployment info, even though the filter above already
                // leaves such hosts out.
                if (deploymentInfo == null)
                    continue;

                List<OracleRmanDiscoveryItem> oracleRmanDiscoveryItems = deploymentInfo.getDiscoveryItems();

                // Check if DI reference any to given Disovery Item
                boolean hasReferenceDiscoverItem = false;
                // A null discovery item list would throw a NullPointerException here, and the
                // catch below wraps it.
                for (OracleRmanDiscoveryItem discoveryItem : oracleRmanDiscoveryItems) {

                    // Items are matched by id, not by object identity, so another instance of the
                    // same item still matches; a null id on the given item throws and is wrapped
                    // below.
                    if (di.getId().equals(discoveryItem.getId())) {
                        hasReferenceDiscoverItem = true;
                        break;
                    }
                }

                // Discovery Item is reference in Transporter so it's related to given DI
                if (hasReferenceDiscoverItem) {
                    // Each host is added at most once, because the inner loop stops at its first
                    // match; result order follows the order of getOracleRmanTransporters.
                    result.add(th);
                }
            }
            return result;
        } catch (Throwable t) {
            throw new OracleRmanTransporterHostServiceException(t);
        }
    }

    /**
     * Returns the first host, in the order of getOracleRmanTransporters, whose host equals the
     * discovery item's host, or null if none does; a host with a null getHost() throws and is
     * wrapped.
     */
    @Transactional(readOnly = true)
    public TransporterHost getTransporterByDi(OracleRmanDiscoveryItem di) throws OracleRmanTransporterHostServiceException {
        try {
            di = gr.reattach(di);

            // Go over DB's transporters, check for is DI host reference is equal or not.

            List<TransporterHost> allTransporters = getOracleRmanTransporters();

            for (TransporterHost th : allTransporters) {
                OracleRmanDeploymentInfo deploymentInfo = th.getOracleRmanDeploymentInfo();
                if (deploymentInfo == null)
                    continue;

                if (th.getHost().equals(di.getHost())) {
                    return th;
                }
            }

            return null;
        } catch (Throwable t) {
            throw new OracleRmanTransporterHostServiceException(t);
        }
    }

    /**
     * Returns the host's discovery items, or null when the host has no deployment info;
     * gr.initialize is called on the list inside the read, before the list is handed back.
     */
    public List<OracleRmanDiscoveryItem> getDiscoveryItems(final TransporterHost th) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                TransporterHost localTh = gr.reattach(th);
                if (localTh.getOracleRmanDeploymentInfo() != null) {
                    gr.initialize(localTh.getOracleRmanDeploymentInfo().getDiscoveryItems());

                    return (T) localTh.getOracleRmanDeploymentInfo().getDiscoveryItems();
                }

                return null;
            }
        });
    }

    /**
     * Returns the first discovery item of the host's deployment, reattached, or null when there is
     * no deployment info; an empty item list throws IndexOutOfBoundsException, which is not caught
     * here and reaches the caller.
     */
    public OracleRmanDiscoveryItem getFirstDiscoveryItem(final TransporterHost th) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                TransporterHost localTh = gr.reattach(th);
                if (localTh.getOracleRmanDeploymentInfo() != null) {
                    OracleRmanDiscoveryItem di = localTh.getOracleRmanDeploymentInfo().getDiscoveryItems().get(0);

                    return (T) gr.reattach(di);
                }
                return null;
            }
        });
    }
}
