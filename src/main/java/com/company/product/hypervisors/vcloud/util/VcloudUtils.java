package com.company.product.hypervisors.vcloud.util;

import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.libs.vcloud.service.VcloudService;
import com.company.product.services.core.model.Hierarchical;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineConnectionState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.MorUtil;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Connections to a vCloud Director and to the vCenters behind it, and small conversions of what
 * they report.
 */
public final class VcloudUtils {

    /**
     * The managed object type of a VM.
     */
    public static final String VM_MOR_TYPE = "VirtualMachine";

    private static final Pattern HW_VERSION = Pattern.compile("(\\d+)\\s*$");

    private VcloudUtils() {
    }

    /**
     * Signs in to the vCloud Director of the discovery item; the caller closes the service.
     */
    public static VcloudService createVcloudService(VcloudDiscoveryItem di) throws Exception {
        return new VcloudService(di.getHost(), di.getPort(), di.getLoginOrganization(), di.getUsername(), di.getPassword());
    }

    /**
     * The connection details of a vCenter: its short host name, port and credentials.
     */
    public static VcloudHypervisorHostInfo createHostInfo(VirtualCenter vc) {
        return new VcloudHypervisorHostInfo(vc.getShortHostName(), vc.getShortHostName(), vc.getPort(), vc.getUsername(),
                vc.getPassword());
    }

    /**
     * Opens a session on the vCenter's SDK endpoint; the caller closes it.
     */
    public static ServiceInstance createServiceInstance(VcloudHypervisorHostInfo hostInfo) throws Exception {
        URL url = new URL("https", hostInfo.getHost(), hostInfo.getPort() == null ? VirtualCenter.DEFAULT_PORT : hostInfo.getPort(), "/sdk");
        return new ServiceInstance(url, hostInfo.getUsername(), hostInfo.getPassword(), true);
    }

    /**
     * The VM with that managed object id, bound to the session.
     */
    public static VirtualMachine createVm(String morId, ServiceInstance si) {
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType(VM_MOR_TYPE);
        mor.setValue(morId);
        ManagedEntity entity = MorUtil.createExactManagedEntity(si.getServerConnection(), mor);
        return entity instanceof VirtualMachine ? (VirtualMachine) entity : null;
    }

    /**
     * NOT_FOUND for a VM that vCenter does not know, NORMAL for a connected one, INACCESSIBLE for
     * any other connection state.
     */
    public static Hierarchical.CONDITION resolveCondition(VirtualMachine vmwareVm) {
        if (vmwareVm == null) {
            return Hierarchical.CONDITION.NOT_FOUND;
        }
        VirtualMachineRuntimeInfo runtime = vmwareVm.getRuntime();
        if (runtime == null) {
            return Hierarchical.CONDITION.NOT_FOUND;
        }
        return runtime.getConnectionState() == null || VirtualMachineConnectionState.CONNECTED == runtime.getConnectionState()
                ? Hierarchical.CONDITION.NORMAL : Hierarchical.CONDITION.INACCESSIBLE;
    }

    /**
     * The number at the end of a hardware version such as "vmx-19" or "19"; null when there is
     * none.
     */
    public static Long extractHwVersion(String version) {
        if (version == null) {
            return null;
        }
        Matcher matcher = HW_VERSION.matcher(version.trim());
        if (!matcher.find()) {
            return null;
        }
        try {
            return Long.valueOf(matcher.group(1));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
