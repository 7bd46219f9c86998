/*
 * Holds the mutable state of one file-level recovery session: its identifiers, lifecycle state,
 * target and savepoint, locks, running item-recovery operations, OLR sub-sessions keyed by path
 * prefix, and a bounded cache of list results. Every setter returns me(), so calls can be chained
 * while keeping the concrete subclass type. Most fields are volatile, so single reads and writes
 * are visible across threads, but no method here synchronizes. LOCK is handed out through
 * getLOCK() for callers that need to coordinate compound updates. The path lookups match a path
 * against the OLR session keys by plain string prefix.
 */
package com.company.product.services.flr.core.model;

import com.company.product.api.plugin.features.fss.model.FileSystemStructureState;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.OlrUtils;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.utils.DatetimeUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * T is the concrete subclass itself, which lets the inherited setters return the subclass type
 * instead of this base type.
 */
public abstract class AbstractSessionContext<T extends AbstractSessionContext<T, S>, S extends Session> {
    /**
     * The declared order reads as a lifecycle, but setState accepts any value in any order, so
     * nothing here enforces the transitions.
     */
    public enum RECOVERY_SESSION_STATE {
        INITIAL, OPENING, ACTIVE, CLOSED
    }

    /**
     * Never used for synchronization inside this class; it is only exposed through getLOCK().
     */
    protected final Object LOCK = new Object();

    protected String uuid;
    protected String userSessionId;
    protected DateTime startDate;
    /**
     * Starts as null, not INITIAL, until setState is called.
     */
    protected volatile RECOVERY_SESSION_STATE state;
    protected volatile CommonConstants.HvType hvType;
    protected volatile ResourceConstants.TYPE targetType;
    protected volatile long targetId;
    private volatile long spId;
    private volatile String spUuid;
    protected volatile LockContainer locks;
    private volatile Long transporterLoadRequestId;
    protected volatile FilesystemObjectNameResolver resolver;
    /**
     * A plain HashMap without internal synchronization; setOperations swaps the whole reference
     * rather than copying entries into it.
     */
    private volatile Map<String, ItemRecoveryOperation> operations = new HashMap<>(10);

    /**
     * Marks that there was a call to the parent guest flr lifecycle.
     */
    private boolean flrParentLockLifecycle;
    /**
     * Marks that there was a call to the parent "open" flr lifecycle operation.
     */
    private boolean flrOpenInProgress;
    /**
     *  Marks that lifecycle resources must be closed.
     */
    private boolean flrResourcesCloseClaimed;
    /**
     * Unlike the three flr flags above, this and the following fields are volatile.
     */
    private volatile boolean closePending;
    private volatile boolean olrSupport;

    private volatile FlrConstants.APP_TYPE applicationType;

    /**
     * Boxed, so null is a third value meaning the flag was never set.
     */
    private volatile Boolean appScan;

    private String proxyTransporterVid;

    private List<String> originalDriveUuids;

    private volatile S session;
    /**
     * Keys are path prefixes used by the lookups below; HashMap iteration order is unspecified, so
     * when keys nest, which key a lookup tries first depends on that order.
     */
    private Map<String, OlrSessionInfo> olrSessions = new HashMap<>(3);
    private volatile String lastDownloadOperationId;
    private volatile boolean downloadStarted;

    private BackupEncryptionInfo backupEncryptionInfo;

    private AgentSessionContext agentSessionContext;

    private FileSystemStructureState fileSystemStructureState;

    private Map<String, String> partUuidMap;

    private Map<String, String> uuidMap;


    /**
     * Every setter returns this method's result, so a chained call stays typed as the concrete
     * subclass.
     */
    protected abstract T me();

    public boolean isFlrParentLockLifecycle() {
        return flrParentLockLifecycle;
    }

    public void setFlrParentLockLifecycle(boolean flrParentLockLifecycle) {
        this.flrParentLockLifecycle = flrParentLockLifecycle;
    }

    public boolean isFlrOpenInProgress() {
        return flrOpenInProgress;
    }

    public void setFlrOpenInProgress(boolean flrOpenInProgress) {
        this.flrOpenInProgress = flrOpenInProgress;
    }

    public boolean isFlrResourcesCloseClaimed() {
        return flrResourcesCloseClaimed;
    }

    public void setFlrResourcesCloseClaimed(boolean flrResourcesCloseClaimed) {
        this.flrResourcesCloseClaimed = flrResourcesCloseClaimed;
    }
    /**
     * startDate is fixed here at construction and has no setter.
     */
    public AbstractSessionContext() {
        this.startDate = DatetimeUtils.getCurrentDatetime();
    }

    // Access-ordered cache keeping the 10 most recently used list results
    private volatile Map<String, FlrSessionListResult> listResultCache = new LinkedHashMap<String, FlrSessionListResult>(FlrConstants.CACHE_MAX_ENTRIES, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, FlrSessionListResult> eldest) {
            // Runs after each put; with access order on, the entry evicted is the one read or
            // written least recently. Because a get reorders entries, even reads change the map's
            // structure and need outside synchronization when threads share it.
            return size() > FlrConstants.CACHE_MAX_ENTRIES;
        }
    };

    public Object getLOCK() {
        return LOCK;
    }

    public String getUuid() {
        return uuid;
    }

    public T setUuid(String uuid) {
        this.uuid = uuid;
        return me();
    }

    public String getUserSessionId() {
        return userSessionId;
    }

    public T setUserSessionId(String userSessionId) {
        this.userSessionId = userSessionId;
        return me();
    }

    public RECOVERY_SESSION_STATE getState() {
        return state;
    }

    public T setState(RECOVERY_SESSION_STATE state) {
        this.state = state;
        return me();
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public T setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return me();
    }

    public ResourceConstants.TYPE getTargetType() {
        return targetType;
    }

    public T setTargetType(ResourceConstants.TYPE targetType) {
        this.targetType = targetType;
        return me();
    }

    public long getTargetId() {
        return targetId;
    }

    public T setTargetId(long targetId) {
        this.targetId = targetId;
        return me();
    }

    public long getSpId() {
        return spId;
    }

    public String getSpUuid() {
        return spUuid;
    }

    /**
     * The two volatile writes are separate, so an unsynchronized reader can see the new spId
     * together with the old spUuid.
     */
    public T setSavepointInfo(long spId, String spUuid) {
        this.spId = spId;
        this.spUuid = spUuid;
        return me();
    }

    public LockContainer getLocks() {
        return locks;
    }

    public T setLocks(LockContainer locks) {
        this.locks = locks;
        return me();
    }

    public Long getTransporterLoadRequestId() {
        return transporterLoadRequestId;
    }

    public T setTransporterLoadRequestId(Long transporterLoadRequestId) {
        this.transporterLoadRequestId = transporterLoadRequestId;
        return me();
    }

    public FilesystemObjectNameResolver getResolver() {
        return resolver;
    }

    public T setResolver(FilesystemObjectNameResolver resolver) {
        this.resolver = resolver;
        return me();
    }

    public Map<String, ItemRecoveryOperation> getOperations() {
        return operations;
    }

    public T setOperations(Map<String, ItemRecoveryOperation> operations) {
        this.operations = operations;
        return me();
    }

    public boolean isClosePending() {
        return closePending;
    }

    public T setClosePending(boolean closePending) {
        this.closePending = closePending;
        return me();
    }

    public boolean isOlrSupport() {
        return olrSupport;
    }

    public T setOlrSupport(boolean olrSupport) {
        this.olrSupport = olrSupport;
        return me();
    }

    public FlrConstants.APP_TYPE getApplicationType() {
        return applicationType;
    }

    public T setApplicationType(FlrConstants.APP_TYPE applicationType) {
        this.applicationType = applicationType;
        return me();
    }

    public Boolean getAppScan() {
        return appScan;
    }

    public T setAppScan(Boolean appScan) {
        this.appScan = appScan;
        return me();
    }

    public String getProxyTransporterVid() {
        return proxyTransporterVid;
    }

    public T setProxyTransporterVid(String proxyTransporterVid) {
        this.proxyTransporterVid = proxyTransporterVid;
        return me();
    }

    public List<String> getOriginalDriveUuids() {
        return originalDriveUuids;
    }

    public T setOriginalDriveUuids(List<String> originalDriveUuids) {
        this.originalDriveUuids = originalDriveUuids;
        return me();
    }

    public AgentSessionContext getAgentSessionContext() {
        return agentSessionContext;
    }

    public T setAgentSessionContext(final AgentSessionContext agentSessionContext) {
        this.agentSessionContext = agentSessionContext;
        return me();
    }

    public S getSession() {
        return session;
    }

    public T setSession(S session) {
        this.session = session;
        return me();
    }

    public Map<String, OlrSessionInfo> getOlrSessions() {
        return olrSessions;
    }

    /**
     * Returns the live LRU map, so callers' gets and puts drive its eviction order.
     */
    public Map<String, FlrSessionListResult> getListResultCache() {
        return listResultCache;
    }

    public String getLastDownloadOperationId() {
        return lastDownloadOperationId;
    }

    public T setLastDownloadOperationId(String lastDownloadOperationId) {
        this.lastDownloadOperationId = lastDownloadOperationId;
        return me();
    }

    public boolean isDownloadStarted() {
        return downloadStarted;
    }

    public T setDownloadStarted(boolean downloadStarted) {
        this.downloadStarted = downloadStarted;
        return me();
    }

    public DateTime getStartDate() {
        // The fallback only applies if a subclass clears startDate, and it yields a fresh time on
        // each call rather than a stored one.
        return (startDate == null) ? DateTime.now() : startDate;
    }

    /**
     * Returns the first session whose key is a string prefix of pathToCheck, an exact match
     * included. For example, with key "/vol1", both "/vol1/dir/a.txt" and "/vol10/x" match. An
     * empty map returns null, and a null pathToCheck throws only when at least one key exists.
     */
    public OlrSessionInfo getOlrSessionInfo(String pathToCheck) {
        for (String path : getOlrSessions().keySet()) {
            if (pathToCheck.startsWith(path)) {
                return getOlrSessions().get(path);
            }
        }
        return null;
    }

    /**
     * Same prefix match, but a key equal to pathToCheck is skipped. For example, "/vol1" with only
     * key "/vol1" gives null, while "/vol1/a" returns that session.
     */
    public OlrSessionInfo getOlrSessionIgnoreRootPath(String pathToCheck) {
        for (String path : getOlrSessions().keySet()) {
            if (!pathToCheck.equals(path) && pathToCheck.startsWith(path)) {
                return getOlrSessions().get(path);
            }
        }
        return null;
    }

    public BackupEncryptionInfo getBackupEncryptionInfo() {
        return backupEncryptionInfo;
    }

    public T setBackupEncryptionInfo(BackupEncryptionInfo backupEncryptionInfo) {
        this.backupEncryptionInfo = backupEncryptionInfo;
        return me();
    }

    public FileSystemStructureState getFileSystemStructureState() {
        return fileSystemStructureState;
    }

    public T setFileSystemStructureState(FileSystemStructureState fileSystemStructureState) {
        this.fileSystemStructureState = fileSystemStructureState;
        return me();
    }

    public Map<String, String> getPartUuidMap() {
        return partUuidMap;
    }

    public T setPartUuidMap(Map<String, String> partUuidMap) {
        this.partUuidMap = partUuidMap;
        return me();
    }

    public Map<String, String> getUuidMap() {
        return uuidMap;
    }

    public T setUuidMap(Map<String, String> uuidMap) {
        this.uuidMap = uuidMap;
        return me();
    }

    /**
     * Stops at the first operation that OlrUtils reports as a prolongable operation in progress;
     * an empty operations map gives false.
     */
    public boolean isProlongableOperationInProgress() {
        for (ItemRecoveryOperation operation : getOperations().values()) {
            if (OlrUtils.isProlongableOperationInProgress(operation)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks whether every path that matches a session matches the same session key. Paths that
     * match no key are ignored, so an empty path list or no sessions also returns true.
     */
    public boolean doPathsBelongToSingleSession(List<String> paths) {
        // Exactly one session, or exactly one path, cannot span two sessions, so the scan is
        // skipped.
        if (getOlrSessions().size() == 1 || paths.size() == 1) {
            return true;
        }

        // Holds the first session key matched across all paths; each later match is compared
        // against it.
        String matchedSessionPath = null;
        for (String path : paths) {
            for (String sessionPath : getOlrSessions().keySet()) {
                // Every key is tested for every path, so one path matching two nested keys such as
                // "/a" and "/a/b" also leads to false.
                if (path.startsWith(sessionPath)) {
                    if (matchedSessionPath == null) {
                        matchedSessionPath = sessionPath;
                    } else {
                        // Paths are spread over different sessions
                        if (!matchedSessionPath.equals(sessionPath)) {
                            // For example, with keys "/a" and "/b", the paths ["/a/x", "/b/y"]
                            // first record "/a", then reach "/b" and end here with false.
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

}
