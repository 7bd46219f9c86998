// Stand-in for the Intel WS-Management Java client for Hyper-V (intel.management.wsman), which no package registry serves.
package intel.management.wsman.core.model.mscluster;

import lombok.Getter;
import lombok.Setter;

/**
 * A failover cluster.
 */
@Getter
@Setter
public class MSCluster_Cluster {
    private String name;
    private String fqdn;
}
