// Stand-in for the Intel WS-Management Java client for Hyper-V (intel.management.wsman), which no package registry serves.
package intel.management.wsman.core.model.mscluster;

import lombok.Getter;
import lombok.Setter;

/**
 * A cluster resource, such as a clustered virtual machine, and the node that owns it.
 */
@Getter
@Setter
public class MSCluster_Resource {
    private String ownerNode;
}
