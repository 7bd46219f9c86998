package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.IoFilter;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.IOFilterServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.vmware.vim25.ClusterIoFilterInfo;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the product's I/O filter found installed on a cluster, one per cluster.
 */
@Service("VmwareIOFilterService")
public class IOFilterService {

    @Autowired
    private GenericResolver gr;

    /**
     * Creates or updates the filter of the cluster from what the cluster reports, and stamps it
     * with the time of the refresh.
     */
    @Transactional
    public IoFilter store(DiscoveryContext context, ClusterIoFilterInfo info, Cluster cluster) throws IOFilterServiceException {
        try {
            Cluster localCluster = gr.reattach(cluster);
            IoFilter ioFilter = gr.getSingleByAttribute(IoFilter.class, null, IoFilter.CLUSTER_COLUMN, localCluster);
            if (ioFilter == null) {
                ioFilter = new IoFilter()
                        .setCluster(localCluster)
                        .setAdded(context.getTimestamp());
            }
            ioFilter.setIoFilterId(info.getId())
                    .setName(info.getName())
                    .setVendor(info.getVendor())
                    .setVersion(info.getVersion() != null ? info.getVersion() : getExtractFullVersion(info.getId()))
                    .setOperationType(toOperationType(info.getOpType()))
                    .setCondition_2(Hierarchical.CONDITION.NORMAL)
                    .setUpdated(context.getTimestamp());
            return gr.save(ioFilter);
        } catch (Throwable t) {
            throw new IOFilterServiceException(t);
        }
    }

    /**
     * Removes the filter stored for the cluster, if any.
     */
    @Transactional
    public void remove(Cluster cluster) throws IOFilterServiceException {
        try {
            IoFilter ioFilter = gr.getSingleByAttribute(IoFilter.class, null, IoFilter.CLUSTER_COLUMN, gr.reattach(cluster));
            if (ioFilter != null) {
                gr.remove(ioFilter);
            }
        } catch (Throwable t) {
            throw new IOFilterServiceException(t);
        }
    }

    /**
     * The full version that a filter id carries after its last underscore, e.g. "10.4.0-12345" of
     * "NAK_bootbank_nakfilter_10.4.0-12345"; the id itself when it has no underscore.
     */
    public String getExtractFullVersion(String ioFilterId) {
        if (ioFilterId == null) {
            return null;
        }
        int index = ioFilterId.lastIndexOf('_');
        return index < 0 || index == ioFilterId.length() - 1 ? ioFilterId : ioFilterId.substring(index + 1);
    }

    private static IoFilter.OPERATION_TYPE toOperationType(String opType) {
        if (opType == null) {
            return IoFilter.OPERATION_TYPE.INSTALL;
        }
        switch (opType.toLowerCase(Locale.ROOT)) {
            case "upgrade":
                return IoFilter.OPERATION_TYPE.UPGRADE;
            case "uninstall":
                return IoFilter.OPERATION_TYPE.UNINSTALL;
            default:
                return IoFilter.OPERATION_TYPE.INSTALL;
        }
    }
}
