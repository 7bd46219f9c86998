package com.company.product.hypervisors.vmware.util;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.emulation.plugin.vmware.vsphere.EmulatedVsphereClientFactory;
import com.company.product.hypervisors.vmware.constants.VmwareVmPropertyPaths;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareVmInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.Utils;
import com.vmware.vim25.LicenseManagerLicenseInfo;
import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.ManagedObjectNotFound;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConnectionState;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.LicenseManager;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the VMware integration: opening sessions on a vCenter or ESXi host, binding managed
 * objects to a session, reading what a host or task reports, and the version checks of discovery.
 */
public final class VmwareUtils {

    /**
     * The default HTTPS port of vCenter and ESXi hosts.
     */
    public static final int DEFAULT_PORT = 443;

    /**
     * The newest release supported in full; a newer release of the same major and minor number
     * runs in compatibility mode, anything newer still is above the supported range.
     */
    public static final String COMPATIBILITY_SUPPORTED_VERSION = "9.0";

    /**
     * The edition key prefix of the free vSphere Hypervisor (ESXi) license.
     */
    private static final String FREE_ESX_EDITION_PREFIX = "esxbasic";

    private static final Pattern HW_VERSION = Pattern.compile("(\\d+)\\s*$");
    private static final Pattern HEX_32 = Pattern.compile("[0-9a-fA-F]{32}");
    private static final String BIOS_UUID_PREFIX = "vmware-";

    private static final long POWER_OFF_TIMEOUT_MILLIS = 5L * 60L * 1000L;

    private VmwareUtils() {
    }

    /**
     * A managed object reference of the given type, e.g. mor("vm-12", "VirtualMachine").
     */
    public static ManagedObjectReference mor(String value, String type) {
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType(type);
        mor.setValue(value);
        return mor;
    }

    public static com.vmware.vim25.mo.VirtualMachine createVm(String morId, ServiceInstance si) {
        return new com.vmware.vim25.mo.VirtualMachine(si.getServerConnection(), mor(morId, VmwareVmPropertyPaths.VIRTUAL_MACHINE));
    }

    public static HostSystem createHostSystem(String morId, ServiceInstance si) {
        return new HostSystem(si.getServerConnection(), mor(morId, "HostSystem"));
    }

    public static Datacenter createDc(String morId, ServiceInstance si) {
        return new Datacenter(si.getServerConnection(), mor(morId, "Datacenter"));
    }

    /**
     * Opens a session on the vCenter or ESXi host of the discovery item. The caller closes it.
     */
    public static ServiceInstance createServiceInstance(GenericResolver gr, VmwareDiscoveryItem di) throws Exception {
        return createServiceInstance(toHostInfo(gr, di));
    }

    /**
     * Opens a session on the vCenter or ESXi host that the item (a datacenter, host, VM, ...) was
     * discovered on. The caller closes it.
     */
    public static ServiceInstance createServiceInstance(GenericResolver gr, DiscoveryItemAware<VmwareDiscoveryItem> item)
            throws Exception {
        return createServiceInstance(gr, getDiscoveryItem(gr, item));
    }

    /**
     * Opens a session on the host that the connection info names; in development mode the emulation
     * serves an emulated host. The caller closes it.
     */
    public static ServiceInstance createServiceInstance(VmwareHostInfo hostInfo) throws RemoteException {
        if (!VersionService.isProductionMode()) {
            ServiceInstance emulated = EmulatedVsphereClientFactory.createIfEmulated(hostInfo.getHost(), hostInfo.getPort(),
                    hostInfo.getUsername(), hostInfo.getPassword());
            if (emulated != null) {
                return emulated;
            }
        }
        int port = hostInfo.getPort() == null ? DEFAULT_PORT : hostInfo.getPort();
        URL url;
        try {
            url = new URL("https", hostInfo.getHost(), port, "/sdk");
        } catch (MalformedURLException e) {
            throw new RemoteException("Invalid vSphere host address " + hostInfo.getHost(), e);
        }
        return new ServiceInstance(url, hostInfo.getUsername(), hostInfo.getPassword(), true);
    }

    /**
     * The discovery item of an inventory item, read in a transaction of its own.
     */
    public static VmwareDiscoveryItem getDiscoveryItem(GenericResolver gr, DiscoveryItemAware<VmwareDiscoveryItem> item)
            throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() {
                DiscoveryItemAware<VmwareDiscoveryItem> local = gr.reattach(item);
                return (T) local.getDiscoveryItem();
            }
        });
    }

    /**
     * The transporter that the discovery item's host is reached through, null when it is reached
     * directly.
     */
    public static TransporterHost getProxyTransporter(GenericResolver gr, VmwareDiscoveryItem di) {
        return di == null || di.getProxyTransporterVid() == null ? null : InventoryUtils.get(gr, di.getProxyTransporterVid());
    }

    /**
     * The transporter that the host of the item is reached through, null when it is reached directly.
     */
    public static TransporterHost getProxyTransporter(GenericResolver gr, DiscoveryItemAware<VmwareDiscoveryItem> item)
            throws Exception {
        return getProxyTransporter(gr, getDiscoveryItem(gr, item));
    }

    /**
     * How a plugin reaches the proxy transporter of the discovery item; null when there is none.
     */
    public static TransporterHostProxyInfo getTransporterHostProxyInfoByDi(GenericResolver gr, VmwareDiscoveryItem di)
            throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() {
                TransporterHost proxy = getProxyTransporter(gr, gr.reattach(di));
                return (T) (proxy == null ? null : PluginDtoHelperService.toTransporterHostProxyInfo(proxy));
            }
        });
    }

    /**
     * The address, credentials and proxy transporter of the discovery item's host.
     */
    public static VmwareHostInfo toHostInfo(GenericResolver gr, VmwareDiscoveryItem di) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() {
                VmwareDiscoveryItem local = gr.reattach(di);
                TransporterHost proxy = getProxyTransporter(gr, local);
                TransporterHostInfo proxyInfo = proxy == null ? null : PluginDtoHelperService.toPluginType(proxy);
                boolean freeEsx = local.getType() == VmwareDiscoveryItem.TYPE.ESX
                        && local.getLicensedEditions() != null
                        && Arrays.stream(local.getLicensedEditions().split(",")).anyMatch(VmwareUtils::isFreeEsxEdition);
                return (T) new VmwareHostInfo(local.getHost(), local.getPort(), local.getUsername(), local.getPassword(),
                        freeEsx, proxyInfo);
            }
        });
    }

    /**
     * The MOR id of the VM and the connection to the host that manages it.
     */
    public static VmwareVmInfo toVmInfo(GenericResolver gr, VirtualMachine vm) throws Exception {
        VmwareDiscoveryItem di = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() {
                return (T) gr.reattach(vm).getDiscoveryItem();
            }
        });
        return new VmwareVmInfo(vm.getMorId(), toHostInfo(gr, di));
    }

    /**
     * NOT_FOUND for a VM that the host no longer knows, INACCESSIBLE for one whose files or host
     * cannot be reached, NORMAL otherwise.
     */
    public static Hierarchical.CONDITION resolveCondition(com.vmware.vim25.mo.VirtualMachine vm) {
        try {
            VirtualMachineRuntimeInfo runtime = vm.getRuntime();
            if (runtime == null || runtime.getConnectionState() == null) {
                return Hierarchical.CONDITION.NORMAL;
            }
            VirtualMachineConnectionState state = runtime.getConnectionState();
            if (state == VirtualMachineConnectionState.ORPHANED || state == VirtualMachineConnectionState.INVALID) {
                return Hierarchical.CONDITION.NOT_FOUND;
            }
            return state == VirtualMachineConnectionState.CONNECTED ? Hierarchical.CONDITION.NORMAL : Hierarchical.CONDITION.INACCESSIBLE;
        } catch (RuntimeException e) {
            if (hasCause(e, ManagedObjectNotFound.class)) {
                return Hierarchical.CONDITION.NOT_FOUND;
            }
            return Hierarchical.CONDITION.INACCESSIBLE;
        }
    }

    public static VmSummaryProvider.POWER_STATE convertPowerState(VirtualMachinePowerState powerState) {
        if (powerState == null) {
            return VmSummaryProvider.POWER_STATE.UNKNOWN;
        }
        switch (powerState) {
            case POWERED_ON:
                return VmSummaryProvider.POWER_STATE.ON;
            case POWERED_OFF:
                return VmSummaryProvider.POWER_STATE.OFF;
            case SUSPENDED:
                return VmSummaryProvider.POWER_STATE.SUSPENDED;
            default:
                return VmSummaryProvider.POWER_STATE.UNKNOWN;
        }
    }

    /**
     * Whether changed block tracking is on for the VM, from the retrieved properties when they hold
     * it, else from the VM's configuration.
     */
    public static Boolean isCbtEnabled(com.vmware.vim25.mo.VirtualMachine vm, Map<String, Object> retrieved) {
        if (retrieved != null && retrieved.containsKey(VmwareVmPropertyPaths.CONFIG_CHANGETRACKINGENABLED)) {
            return Boolean.TRUE.equals(retrieved.get(VmwareVmPropertyPaths.CONFIG_CHANGETRACKINGENABLED));
        }
        VirtualMachineConfigInfo config = vm == null ? null : vm.getConfig();
        return config != null && Boolean.TRUE.equals(config.isChangeTrackingEnabled());
    }

    /**
     * The virtual hardware version of a version string such as "vmx-10"; null when it has none.
     */
    public static Long extractHwVersion(String version) {
        if (version == null) {
            return null;
        }
        Matcher matcher = HW_VERSION.matcher(version);
        return matcher.find() ? Long.valueOf(matcher.group(1)) : null;
    }

    /**
     * The datastore path of the VM's configuration file, e.g. "[datastore1] vm/vm.vmx".
     */
    public static String getVmPath(com.vmware.vim25.mo.VirtualMachine vm) {
        VirtualMachineConfigInfo config = vm.getConfig();
        return config == null || config.getFiles() == null ? null : config.getFiles().getVmPathName();
    }

    /**
     * Why the task failed: the server's message, else the fault's, else the fault type.
     */
    public static String getTaskFailureReason(Task task) {
        try {
            TaskInfo info = task.getTaskInfo();
            LocalizedMethodFault error = info == null ? null : info.getError();
            if (error == null) {
                return "";
            }
            if (error.getLocalizedMessage() != null && !error.getLocalizedMessage().isEmpty()) {
                return error.getLocalizedMessage();
            }
            if (error.getFault() != null) {
                String message = error.getFault().getMessage();
                return message != null && !message.isEmpty() ? message : error.getFault().getClass().getSimpleName();
            }
            return "";
        } catch (RuntimeException e) {
            return Utils.getDescription(e);
        }
    }

    /**
     * Starts powering the VM off without waiting for it.
     */
    public static Task initiatePowerOff(com.vmware.vim25.mo.VirtualMachine vm) throws RemoteException {
        return vm.powerOffVM_Task();
    }

    /**
     * Powers the VM off and waits for it.
     *
     * @return the reason of the failure, empty when the VM is off
     */
    public static String powerOffProperly(com.vmware.vim25.mo.VirtualMachine vm) throws RemoteException, InterruptedException {
        Task task = vm.powerOffVM_Task();
        String result = task.waitForTask();
        if (!"success".equalsIgnoreCase(result)) {
            return getTaskFailureReason(task);
        }
        long deadline = System.currentTimeMillis() + POWER_OFF_TIMEOUT_MILLIS;
        while (System.currentTimeMillis() < deadline) {
            VirtualMachineRuntimeInfo runtime = vm.getRuntime();
            if (runtime == null || runtime.getPowerState() != VirtualMachinePowerState.POWERED_ON) {
                return "";
            }
            Thread.sleep(1000L);
        }
        return "the VM is still powered on";
    }

    /**
     * Whether the standalone ESXi host is managed by a vCenter.
     */
    public static boolean isManagedEsx(HostSystem host) {
        return host.getSummary() != null && host.getSummary().getManagementServerIp() != null
                && !host.getSummary().getManagementServerIp().isEmpty();
    }

    /**
     * The edition keys of the licenses that the server holds.
     */
    public static Set<String> getLicenseEditions(ServiceInstance si) {
        Set<String> editions = new TreeSet<>();
        LicenseManager licenseManager = si.getLicenseManager();
        if (licenseManager == null) {
            return editions;
        }
        for (LicenseManagerLicenseInfo license : licenseManager.getLicenses()) {
            if (license.getEditionKey() != null) {
                editions.add(license.getEditionKey());
            }
        }
        return editions;
    }

    /**
     * Whether the host runs on the free vSphere Hypervisor license only.
     */
    public static boolean hasEsxFreeLicense(ServiceInstance si) {
        Set<String> editions = getLicenseEditions(si);
        return !editions.isEmpty() && editions.stream().allMatch(VmwareUtils::isFreeEsxEdition);
    }

    private static boolean isFreeEsxEdition(String editionKey) {
        return editionKey != null && editionKey.toLowerCase(Locale.ROOT).startsWith(FREE_ESX_EDITION_PREFIX);
    }

    /**
     * The release that runs in compatibility mode; the same for vCenters and hosts, free or not.
     */
    public static String getCompatibilitySupportedVersion(boolean inVcMode, boolean isFreeEsxi) {
        return COMPATIBILITY_SUPPORTED_VERSION;
    }

    /**
     * Whether the version is the release that runs in compatibility mode.
     */
    public static boolean isCompatibilitySupportedVersion(String version, String compatibilityVersion) {
        return version != null && compatibilityVersion != null && VersionComparator.compare(version, compatibilityVersion, 2) == 0;
    }

    /**
     * Whether the version (or, when it is unknown, the API version) is above every supported release.
     */
    public static boolean isHigherSupportedVersion(String version, String apiVersion) {
        String known = version != null ? version : apiVersion;
        return known != null && VersionComparator.compare(known, COMPATIBILITY_SUPPORTED_VERSION, 2) > 0;
    }

    /**
     * Whether the failure is a rejected login.
     */
    public static boolean isNotAuthorizedException(Throwable t) {
        for (Throwable cause = t; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
            String name = cause.getClass().getSimpleName();
            if ("InvalidLogin".equals(name) || "NotAuthenticated".equals(name) || "InvalidLoginFaultMsg".equals(name)) {
                return true;
            }
            String message = cause.getMessage();
            if (message != null && message.contains("incorrect user name or password")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the server answered that its service is unavailable (HTTP 503).
     */
    public static boolean isServiceUnavailableException(Throwable t) {
        for (Throwable cause = t; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
            String message = cause.getMessage();
            if (message != null && (message.contains("503") || message.toLowerCase(Locale.ROOT).contains("service unavailable"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a failed tag discovery is worth one more try: the connection or the service was
     * briefly unavailable, or the session expired.
     */
    public static boolean shouldRetryTagDiscovery(Throwable t) {
        if (Utils.isConnectionException(t) || isServiceUnavailableException(t)) {
            return true;
        }
        for (Throwable cause = t; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
            String name = cause.getClass().getSimpleName();
            if ("Unauthenticated".equals(name) || "NotAuthenticated".equals(name) || "ServiceUnavailable".equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The BIOS uuid of a VM as vSphere shows it (8-4-4-4-12 lower-case hex) from the raw BIOS uuid
     * that a transporter reads inside it, such as "VMware-42 1a 2b 3c 4d 5e 6f 70-81 92 a3 b4 c5 d6
     * e7 f8"; null when the raw value holds no uuid.
     */
    public static String getPrettyBiosUuid(String rawUuid) {
        if (rawUuid == null) {
            return null;
        }
        String hex = rawUuid.trim();
        if (hex.toLowerCase(Locale.ROOT).startsWith(BIOS_UUID_PREFIX)) {
            hex = hex.substring(BIOS_UUID_PREFIX.length());
        }
        hex = hex.replaceAll("[\\s\\-{}]", "");
        if (!HEX_32.matcher(hex).matches()) {
            return null;
        }
        hex = hex.toLowerCase(Locale.ROOT);
        return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                + hex.substring(16, 20) + "-" + hex.substring(20);
    }

    private static boolean hasCause(Throwable t, Class<? extends Throwable> type) {
        for (Throwable cause = t; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
            if (type.isInstance(cause)) {
                return true;
            }
        }
        return false;
    }
}
