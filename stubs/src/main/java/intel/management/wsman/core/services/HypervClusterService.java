// Stand-in for the Intel WS-Management Java client for Hyper-V (intel.management.wsman), which no package registry serves.
package intel.management.wsman.core.services;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.mscluster.MSCluster_Cluster;
import intel.management.wsman.core.model.mscluster.MSCluster_ClusterUtilities;
import intel.management.wsman.core.model.mscluster.MSCluster_Node;
import intel.management.wsman.core.model.mscluster.MSCluster_Resource;
import intel.management.wsman.core.system.WsmanConnection;

import java.util.List;

/**
 * Reads the failover cluster a host belongs to.
 */
public class HypervClusterService {
    private final WsmanConnection connection;

    public HypervClusterService(WsmanConnection connection) {
        this.connection = connection;
    }

    public MSCluster_ClusterUtilities getUtilities() throws HypervException {
        throw connection.unreachable("read the cluster utilities");
    }

    public List<MSCluster_Cluster> listClusters() throws HypervException {
        throw connection.unreachable("list the clusters");
    }

    public List<MSCluster_Node> listClusterNode() throws HypervException {
        throw connection.unreachable("list the cluster nodes");
    }

    /**
     * The cluster resource of a virtual machine, or null when it is not clustered.
     */
    public MSCluster_Resource getClusterVmResource(String instanceId) throws HypervException {
        throw connection.unreachable("read the cluster resource of virtual machine " + instanceId);
    }
}
