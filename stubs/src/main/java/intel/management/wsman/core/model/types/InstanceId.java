// Stand-in for the Intel WS-Management Java client for Hyper-V (intel.management.wsman), which no package registry serves.
package intel.management.wsman.core.model.types;

/**
 * A WMI InstanceID such as "Microsoft:4A3D1E55-7C1B-4E2A-9D0B-6C8A1F7E2B90": the namespace before
 * the first colon and the name after it. A string without a colon is a name alone.
 */
public class InstanceId {
    private final String namespace;
    private final String name;

    private InstanceId(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public static InstanceId fromInstanceId(String instanceId) {
        int colon = instanceId.indexOf(':');
        return colon < 0 ? new InstanceId(null, instanceId)
                : new InstanceId(instanceId.substring(0, colon), instanceId.substring(colon + 1));
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return namespace == null ? name : namespace + ":" + name;
    }
}
