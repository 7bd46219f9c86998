// Stand-in for the Intel WS-Management Java client for Hyper-V (intel.management.wsman), which no package registry serves.
package intel.management.wsman.core.model.mscluster;

import intel.management.wsman.core.model.cim.CIM_ComputerSystem;

/**
 * A node of a failover cluster; its name is the node's host name.
 */
public class MSCluster_Node extends CIM_ComputerSystem {
}
