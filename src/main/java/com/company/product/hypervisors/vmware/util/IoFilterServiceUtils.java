package com.company.product.hypervisors.vmware.util;

import com.vmware.vim25.ClusterIoFilterInfo;
import com.vmware.vim25.IoFilterQueryIssueResult;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.IoFilterManager;

import java.rmi.RemoteException;
import java.util.Locale;

/**
 * Reads the state of the product's I/O filter (the real-time replication filter) on a cluster.
 */
public final class IoFilterServiceUtils {

    /**
     * Name parts by which the product's filter is told from other vendors' filters.
     */
    private static final String[] FILTER_NAME_MARKERS = { "nakfilter", "nbrfilter" };

    private IoFilterServiceUtils() {
    }

    /**
     * Whether the filter name is the product's filter.
     */
    public static boolean isProductFilter(String filterName) {
        if (filterName == null) {
            return false;
        }
        String lower = filterName.toLowerCase(Locale.ROOT);
        for (String marker : FILTER_NAME_MARKERS) {
            if (lower.contains(marker)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The product's filter as installed on the cluster; null when it is not installed there.
     */
    public static ClusterIoFilterInfo getClusterIoFilterInfo(IoFilterManager ioFilterManager, ClusterComputeResource cluster)
            throws RemoteException {
        if (ioFilterManager == null || cluster == null) {
            return null;
        }
        for (ClusterIoFilterInfo info : ioFilterManager.queryIoFilterInfo(cluster)) {
            if (isProductFilter(info.getName())) {
                return info;
            }
        }
        return null;
    }

    /**
     * The host issues that the last operation on the product's filter left on the cluster; null
     * when the filter is not installed there.
     */
    public static IoFilterQueryIssueResult queryIoFilterIssues(IoFilterManager ioFilterManager, ClusterComputeResource cluster)
            throws RemoteException {
        ClusterIoFilterInfo info = getClusterIoFilterInfo(ioFilterManager, cluster);
        if (info == null) {
            return null;
        }
        return ioFilterManager.queryIoFilterIssues(info.getId(), cluster);
    }
}
