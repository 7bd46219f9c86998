/*
 * Holds string constants for a hypervisor's virtual-machine object: one type name and the property
 * paths read from objects of that type. Names without a dot refer to a property directly on the
 * object, and dotted names walk into nested data, one level per segment.
 */
package com.company.product.hypervisors.vmware.constants;

/**
 * Being final with a private constructor, the class can't be instantiated or subclassed, so it
 * serves only as a holder for these constants.
 */
public final class VmwareVmPropertyPaths {

    private VmwareVmPropertyPaths() {}

    // The name of a Type
    public static final String VIRTUAL_MACHINE = "VirtualMachine";

    public static final String NAME = "name";
    public static final String OVERALLSTATUS = "overallStatus";
    public static final String PARENT = "parent";

    public static final String RESOURCEPOOL = "resourcePool";
    public static final String STORAGE = "storage";
    public static final String SNAPSHOT = "snapshot";
    public static final String LAYOUTEX = "layoutEx";

    // VirtualMachineSummary fields.
    public static final String SUMMARY_OVERALLSTATUS = "summary.overallStatus";
    /**
     * Each segment descends one level, so this path resolves summary, then config inside it, then
     * name. It is a separate string from CONFIG_NAME even though both end in name.
     */
    public static final String SUMMARY_CONFIG_NAME = "summary.config.name";
    public static final String SUMMARY_CONFIG_TEMPLATE = "summary.config.template";
    public static final String SUMMARY_CONFIG_UUID = "summary.config.uuid";
    public static final String SUMMARY_CONFIG_INSTANCEUUID = "summary.config.instanceUuid";
    public static final String SUMMARY_CONFIG_VMPATHNAME = "summary.config.vmPathName";
    public static final String SUMMARY_CONFIG_NUMCPU = "summary.config.numCpu";
    public static final String SUMMARY_CONFIG_MEMORYSIZEMB = "summary.config.memorySizeMB";
    public static final String SUMMARY_CONFIG_ANNOTATION = "summary.config.annotation";
    public static final String SUMMARY_CONFIG_GUESTID = "summary.config.guestId";
    public static final String SUMMARY_GUEST = "summary.guest";

    // VirtualMachineConfigInfo fields.
    public static final String CONFIG_NAME = "config.name";
    public static final String CONFIG_INSTANCEUUID = "config.instanceUuid";
    public static final String CONFIG_LOCATIONID = "config.locationId";
    public static final String CONFIG_VERSION = "config.version";
    public static final String CONFIG_GUESTID = "config.guestId";
    public static final String CONFIG_FTINFO = "config.ftInfo";
    public static final String CONFIG_EXTRACONFIG = "config.extraConfig";
    public static final String CONFIG_HARDWARE = "config.hardware";

    /**
     * This path sits two levels below config, as vmPathName inside files. It differs from
     * SUMMARY_CONFIG_VMPATHNAME.
     */
    public static final String CONFIG_FILES_VMPATHNAME = "config.files.vmPathName";
    public static final String CONFIG_CHANGETRACKINGENABLED = "config.changeTrackingEnabled";

    // Runtime and guest fields.
    public static final String RUNTIME_HOST = "runtime.host";
    /**
     * Both runtime paths share the runtime prefix and differ only in their last segment.
     */
    public static final String RUNTIME_POWERSTATE = "runtime.powerState";
    public static final String GUEST_IPADDRESS = "guest.ipAddress";
    // Guest guestId field
    public static final String GUEST_GUESTID = "guest.guestId";
}
