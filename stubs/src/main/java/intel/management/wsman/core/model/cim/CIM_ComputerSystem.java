// Stand-in for the Intel WS-Management Java client for Hyper-V (intel.management.wsman), which no package registry serves.
package intel.management.wsman.core.model.cim;

/**
 * A WMI computer system: a host, a cluster node or a virtual machine.
 */
public class CIM_ComputerSystem {
    protected String name;
    protected String elementName;

    /**
     * The key name: a host name, or the GUID of a virtual machine.
     */
    public String getName() {
        return name;
    }

    /**
     * The display name.
     */
    public String getElementName() {
        return elementName;
    }
}
