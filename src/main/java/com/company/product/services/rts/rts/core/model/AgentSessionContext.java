/*
 * Holds the mutable state of one session: how the machine is reached (VM id, IP address and port,
 * credentials, transporter hosts), what is recorded about it (OS type, instance names with their
 * bitness, database paths and per-path info) and option flags that change how the session runs.
 * Most setters return the same object, so a caller can chain them while building the context, and
 * the base class gets the typed instance through me(). The script flags and the AD database path
 * are volatile, so a value written by one thread is seen by other threads that read it. The
 * snapshot getters combine several fields instead of returning one field.
 */
package com.company.product.services.rts.rts.core.model;

import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.model.AbstractFlrSessionContext;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The self type passed to the base class lets its inherited fluent setters return
 * AgentSessionContext and not the base type.
 */
public class AgentSessionContext extends AbstractFlrSessionContext<AgentSessionContext>{

    private String vid;
    private String transporterVid;
    private TransporterHost transporterHost;
    private TransporterHost proxyTransporterHost;
    private String ipAddress;
    private Integer port;
    private CredentialDto credential;
    private HostInfo hostInfo;
    private TransporterHost transporterHostProxyInfo;
    private String instance;
    /**
     * Volatile, so a reader on another thread sees the latest path without extra locking.
     */
    private volatile String msAdDatabasePath;
    /**
     * Keyed by database path; created empty in the constructor, so lookups and adds never meet a
     * null map.
     */
    private Map<String, DatabaseInfo> databaseInfoMap;
    private VirtualMountSessionContext virtualMountSessionContext;
    private ReportObjectCreatedRequest agentVolatileObject, mountedTargetsVolatileObject;
    /**
     * These three flags are volatile, so a change made on one thread is seen by other threads that
     * poll them.
     */
    private volatile boolean runningScript;
    private volatile boolean abandonedScript;
    private volatile boolean scriptsDeployed;
    /**
     * Three independent flags: the target machine, the proxy transporter and the source are each
     * tracked on their own.
     */
    private boolean isWindows, isProxyTransporterWindows, isSourceWindows;

    /**
     * Maps an instance name to its bitness; is32BitInstance reads it with the current instance
     * name as the key.
     */
    private Map<String, INSTANCE_TYPE> instances;
    private CONNECTION_TYPE connectionType;
    private FlrConstants.APP_TYPE applicationType;
    private List<String> databaseList;
    private String snapshotId;
    /**
     * Boxed, but the constructor and both setters turn null into false, so these fields are never
     * null and unboxing them in the getters cannot throw.
     */
    private Boolean createSnapshot, revertSnapshot;
    private boolean snapshotPowerOn;
    private CredentialDto cifsCredentials;

    public enum INSTANCE_TYPE {
        X64, X86
    }

    public enum CONNECTION_TYPE {
        VM, IP, TRANSPORTER
    }

    private boolean runCleanupOnFailures = false;
    /**
     * Defaults to true, unlike most option flags here, which start false.
     */
    private boolean checkPrerequisites = true;
    private boolean tryInstallAgentLinux = false;
    private boolean checkService;
    /**
     * A context starts as new until setNew(false) is called.
     */
    private boolean isNew = true;
    private boolean mountToProxyTransporter = false;

    private String proxyTransporterFolder;
    private boolean isScanning = false;
    private boolean skipAgentLogDownload = false;
	private boolean fastServicePolling = false;

    /**
     * Stays null until it is set; nothing in this class fills a default.
     */
    private Integer windowsDriveLetterCount;

    /**
     * field to hold real os type of machine we are connected to
     */
    private PhysicalConstants.OS_TYPE osType;

    /**
     * field to hold information if we identified OS as linux
     */
    private boolean osResolvedAsLinux = false;


    /**
     * Delegates with a null uuid, so the collections and snapshot defaults are set up the same way
     * as in the other constructor.
     */
    public AgentSessionContext() {
        this(null);
    }

    /**
     * Both maps and the database list are created here, so addDatabaseInfo, addInstance and
     * addDatabasePath work on a fresh context without a null check.
     */
    public AgentSessionContext(String uuid) {
        this.uuid = uuid;
        databaseInfoMap = new HashMap<>();
        instances = new HashMap<>();
        createSnapshot = false;
        revertSnapshot = false;
        databaseList = new ArrayList<>();
    }

    /**
     * Returns this, so the base class can hand back the concrete type from its fluent methods.
     */
    @Override
    protected AgentSessionContext me() {
        return this;
    }

    public String getVid() {
        return vid;
    }

    public AgentSessionContext setVid(String vid) {
        this.vid = vid;
        return this;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public AgentSessionContext setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public AgentSessionContext setPort(Integer port) {
        this.port = port;
        return this;
    }

    public CredentialDto getCredential() {
        return credential;
    }

    public AgentSessionContext setCredential(CredentialDto credential) {
        this.credential = credential;
        return this;
    }

    public HostInfo getHostInfo() {
        return hostInfo;
    }

    public AgentSessionContext setHostInfo(HostInfo hostInfo) {
        this.hostInfo = hostInfo;
        return this;
    }

    public VirtualMountSessionContext getVirtualMountSessionContext() {
        return virtualMountSessionContext;
    }

    public AgentSessionContext setVirtualMountSessionContext(VirtualMountSessionContext virtualMountSessionContext) {
        this.virtualMountSessionContext = virtualMountSessionContext;
        return this;
    }

    public String getInstance() {
        return instance;
    }

    public AgentSessionContext setInstance(String instance) {
        this.instance = instance;
        return this;
    }

    public String getMsAdDatabasePath() {
        return msAdDatabasePath;
    }

    public AgentSessionContext setMsAdDatabasePath(String msAdDatabasePath) {
        this.msAdDatabasePath = msAdDatabasePath;
        return this;
    }

    /**
     * A put on the HashMap replaces any info already stored for the same path.
     */
    public void addDatabaseInfo(String path, DatabaseInfo info) {
        databaseInfoMap.put(path, info);
    }

    public DatabaseInfo getDatabaseInfo(String path) {
        return databaseInfoMap.get(path);
    }

    /**
     * Checks the value rather than the key, so a path stored with null info counts as absent.
     */
    public boolean hasDatabaseInfo(String path) {
        return databaseInfoMap.get(path) != null;
    }

    /**
     * Uses the base class's prolongable-operation state and has no flag of its own.
     */
    public boolean isRecoveryInProgress() {
        return isProlongableOperationInProgress();
    }

    public ReportObjectCreatedRequest getAgentVolatileObject() {
        return agentVolatileObject;
    }

    public AgentSessionContext setAgentVolatileObject(ReportObjectCreatedRequest agentVolatileObject) {
        this.agentVolatileObject = agentVolatileObject;
        return this;
    }

    public ReportObjectCreatedRequest getMountedTargetsVolatileObject() {
        return mountedTargetsVolatileObject;
    }

    public AgentSessionContext setMountedTargetsVolatileObject(
            ReportObjectCreatedRequest mountedTargetsVolatileObject) {
        this.mountedTargetsVolatileObject = mountedTargetsVolatileObject;
        return this;
    }

    public boolean isRunningScript() {
        return runningScript;
    }

    public AgentSessionContext setRunningScript(boolean runningScript) {
        this.runningScript = runningScript;
        return this;
    }

    public boolean isAbandonedScript() {
        return abandonedScript;
    }

    public AgentSessionContext setAbandonedScript(boolean abandonedScript) {
        this.abandonedScript = abandonedScript;
        return this;
    }

    public boolean isScriptsDeployed() {
        return scriptsDeployed;
    }

    public AgentSessionContext setScriptsDeployed(boolean scriptsDeployed) {
        this.scriptsDeployed = scriptsDeployed;
        return this;
    }

    public boolean isWindows() {
        return isWindows;
    }

    public AgentSessionContext setWindows(boolean isWindows) {
        this.isWindows = isWindows;
        return this;
    }

    public boolean isProxyTransporterWindows() {
        return isProxyTransporterWindows;
    }

    public AgentSessionContext setProxyTransporterWindows(boolean proxyTransporterWindows) {
        isProxyTransporterWindows = proxyTransporterWindows;
        return this;
    }

    public boolean isSourceWindows() {
        return isSourceWindows;
    }

    public AgentSessionContext setSourceWindows(boolean sourceWindows) {
        isSourceWindows = sourceWindows;
        return this;
    }

    public String getTransporterVid() {
        return transporterVid;
    }

    public AgentSessionContext setTransporterVid(String transporterVid) {
        this.transporterVid = transporterVid;
        return this;
    }

    public TransporterHost getTransporterHost() {
        return transporterHost;
    }

    public AgentSessionContext setTransporterHost(TransporterHost transporterHost) {
        this.transporterHost = transporterHost;
        return this;
    }

    /**
     * The lookup uses the current instance name. Example: after addInstance("SQL1", X86),
     * setInstance("SQL1") gives true, while an unregistered name, a null instance or X64 gives
     * false.
     */
    public boolean is32BitInstance() {
        return INSTANCE_TYPE.X86 == instances.get(instance);
    }

    /**
     * A second call with the same name replaces the stored bitness.
     */
    public void addInstance(String instance, INSTANCE_TYPE type) {
        instances.put(instance, type);
    }

    @Override
    public FlrConstants.APP_TYPE getApplicationType() {
        return applicationType;
    }

    @Override
    public AgentSessionContext setApplicationType(FlrConstants.APP_TYPE applicationType) {
        this.applicationType = applicationType;
        return this;
    }

    public CONNECTION_TYPE getConnectionType() {
        return connectionType;
    }

    public AgentSessionContext setConnectionType(CONNECTION_TYPE connectionType) {
        this.connectionType = connectionType;
        return this;
    }

    public String getSnapshotId() {
        return snapshotId;
    }

    public AgentSessionContext setSnapshotId(String snapshotId) {
        this.snapshotId = snapshotId;
        return this;
    }

    public boolean isCreateSnapshot() {
        return createSnapshot;
    }

    /**
     * Null becomes false before the field is set, which keeps the unboxing in isCreateSnapshot and
     * isRevertSnapshot from throwing.
     */
    public AgentSessionContext setCreateSnapshot(Boolean createSnapshot) {
        if (Objects.isNull(createSnapshot)) {
            createSnapshot = false;
        }

        this.createSnapshot = createSnapshot;
        return this;
    }

    /**
     * True only when all three hold. Example: revertSnapshot true and snapshotId "s1" but
     * createSnapshot false gives false; with createSnapshot true as well it gives true.
     */
    public Boolean isRevertSnapshot() {
        return createSnapshot && revertSnapshot && snapshotId != null;
    }

    /**
     * The raw flag is stored, but callers only see it through isRevertSnapshot, which also needs
     * createSnapshot and a snapshot id.
     */
    public AgentSessionContext setRevertSnapshot(Boolean revertSnapshot) {
        if (Objects.isNull(revertSnapshot)) {
            revertSnapshot = false;
        }

        this.revertSnapshot = revertSnapshot;
        return this;
    }

    /**
     * Boxes a primitive field, so the result is never null.
     */
    public Boolean isSnapshotPowerOn() {
        return snapshotPowerOn;
    }

    public AgentSessionContext setSnapshotPowerOn(boolean snapshotPowerOn) {
        this.snapshotPowerOn = snapshotPowerOn;
        return this;
    }

    /**
     * Exact match against the stored paths, unlike isPathInList, which matches by prefix.
     */
    public boolean isDatabaseInList(String databasePath) {
        return databaseList.contains(databasePath);
    }

    /**
     * The list accepts duplicates; adding the same path twice keeps two entries.
     */
    public void addDatabasePath(String databasePath) {
        this.databaseList.add(databasePath);
    }

    /**
     * Plain string prefix match against each stored path. Example: with "C:\DB" stored, both
     * "C:\DB\a.mdf" and "C:\DB2" give true. On an empty list it returns false without reading
     * path; otherwise a null path throws.
     */
    public boolean isPathInList(String path) {
        for (String database : databaseList)
            if (path.startsWith(database))
                return true;

        return false;
    }

    public CredentialDto getCifsCredentials() {
        return cifsCredentials;
    }

    /**
     * Returns void, so unlike most setters here it cannot be chained.
     */
    public void setCifsCredentials(CredentialDto cifsCredentials) {
        this.cifsCredentials = cifsCredentials;
    }

    public boolean isRunCleanupOnFailures() {
        return runCleanupOnFailures;
    }

    public AgentSessionContext setRunCleanupOnFailures(final boolean runCleanupOnFailures) {
        this.runCleanupOnFailures = runCleanupOnFailures;
        return this;
    }

    public boolean isCheckPrerequisites() {
        return checkPrerequisites;
    }

    public AgentSessionContext setCheckPrerequisites(final boolean checkPrerequisites) {
        this.checkPrerequisites = checkPrerequisites;
        return this;
    }

    public boolean isTryInstallAgentLinux() {
        return tryInstallAgentLinux;
    }

    public AgentSessionContext setTryInstallAgentLinux(final boolean tryInstallAgentLinux) {
        this.tryInstallAgentLinux = tryInstallAgentLinux;
        return this;
    }

    public boolean isCheckService() {
        return checkService;
    }

    public AgentSessionContext setCheckService(final boolean checkService) {
        this.checkService = checkService;
        return this;
    }

    public TransporterHost getProxyTransporterHost() {
        return proxyTransporterHost;
    }

    public AgentSessionContext setProxyTransporterHost(final TransporterHost proxyTransporterHost) {
        this.proxyTransporterHost = proxyTransporterHost;
        return this;
    }

    public boolean isNew() {
        return isNew;
    }

    public AgentSessionContext setNew(final boolean aNew) {
        isNew = aNew;
        return this;
    }

    public boolean isMountToProxyTransporter() {
        return mountToProxyTransporter;
    }

    public AgentSessionContext setMountToProxyTransporter(final boolean mountToProxyTransporter) {
        this.mountToProxyTransporter = mountToProxyTransporter;
        return this;
    }

    public String getProxyTransporterFolder() {
        return proxyTransporterFolder;
    }

    public AgentSessionContext setProxyTransporterFolder(final String proxyTransporterFolder) {
        this.proxyTransporterFolder = proxyTransporterFolder;
        return this;
    }

    public TransporterHost getTransporterHostProxyInfo() {
        return transporterHostProxyInfo;
    }

    public AgentSessionContext setTransporterHostProxyInfo(final TransporterHost transporterHostProxyInfo) {
        this.transporterHostProxyInfo = transporterHostProxyInfo;
        return this;
    }

    public Integer getWindowsDriveLetterCount() {
        return windowsDriveLetterCount;
    }

    public AgentSessionContext setWindowsDriveLetterCount(final Integer windowsDriveLetterCount) {
        this.windowsDriveLetterCount = windowsDriveLetterCount;
        return this;
    }

    public boolean isScanning() {
        return isScanning;
    }

    public boolean isSkipAgentLogDownload() {
        return skipAgentLogDownload;
    }

    public AgentSessionContext setSkipAgentLogDownload(boolean skipAgentLogDownload) {
        this.skipAgentLogDownload = skipAgentLogDownload;
        return this;
    }


	public boolean isFastServicePolling() {
		return fastServicePolling;
	}

	public AgentSessionContext setFastServicePolling(boolean fastServicePolling) {
		this.fastServicePolling = fastServicePolling;
		return this;
	}


    public AgentSessionContext setScanning(boolean scanning) {
        isScanning = scanning;
        return this;
    }
    /**
     * The OS type is set apart from the isWindows flags and osResolvedAsLinux; each value is set
     * on its own.
     */
    public PhysicalConstants.OS_TYPE getOsType() {
        return osType;
    }

    public AgentSessionContext setOsType(final PhysicalConstants.OS_TYPE osType) {
        this.osType = osType;
        return this;
    }

    public boolean isOsResolvedAsLinux() {
        return osResolvedAsLinux;
    }

    public AgentSessionContext setOsResolvedAsLinux(final boolean osResolvedAsLinux) {
        this.osResolvedAsLinux = osResolvedAsLinux;
        return this;
    }

    /**
     * disk mappings are used only for AIX machines
     */
    public boolean isUseDiskMappings() {
        // The constant is the receiver of equals, so a null osType gives false instead of
        // throwing.
        return PhysicalConstants.OS_TYPE.AIX.equals(osType);
    }
}
