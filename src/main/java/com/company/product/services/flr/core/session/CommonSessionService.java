/*
 * Runs the resource lifecycle shared by granular recovery sessions. At start it takes the
 * savepoint locks, optionally locks a proxy transporter, and books transporter load, storing all
 * of these on the session context. At close it shuts the native child and main sessions, releases
 * the locks and load, and asks for a silent repository refresh. Locks, load id, session and child
 * sessions live on the context and are read and changed under its LOCK monitor, but the slow close
 * and release calls run outside it. It also builds plugin credentials from an agent session
 * context.
 */
package com.company.product.services.flr.core.session;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.AssignTransporterNonJobLoadRequest;
import com.company.product.services.transporter.core.call.LockTransporterForProcessingRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Logic, that is shared between the granular recovery services.
 *
 */
public class CommonSessionService {

    //  SPRING CONFIGURED FIELDS

    @Autowired
    @Qualifier("AlerterFlr")
    protected Alerter alerter;

    /**
     * Used only as the second alerter of the plugin log service built in
     * getPluginRepositoryService.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    @Autowired
    protected PluginService pluginService;

    /**
     * Used for entity lookups by class and id, and for reattaching a repository before discovery.
     */
    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected BackupService backupService;

    @Autowired
    protected TransporterService transporterService;

    @Autowired
    protected VolatileObjectService volatileObjectService;

    @Autowired
    protected BackupRepositoryService backupRepositoryService;

    //  PRIVATE AND PROTECTED CONST

    /**
     * Timeout for the transporter resources allocation.
     */
    protected static final int TRANSPORTER_LOAD_TIMEOUT = 11;

    //  PROTECTED METHODS

    protected Alerter getAlerter() {
        return alerter;
    }

    protected RepositoryService getPluginRepositoryService()
            throws PluginServiceException {
        // Each call builds a new log service and a new universal plugin instance, so nothing is
        // cached between calls.
        PluginLogServiceImpl pls = new PluginLogServiceImpl(getAlerter(), alerterDump);
        // The cast relies on the UNIVERSAL plugin type yielding a UniversalPlugin; any other
        // instance fails here with a ClassCastException.
        UniversalPlugin up = (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL, pls);
        return up.getBackupRepositoryService();
    }

    /**
     * Order matters: savepoint locks first, then the proxy lock, then transporter load. If a later
     * step throws, the earlier locks are already on the context, where releaseSessionResources can
     * find and free them.
     */
    protected void lockResources(AbstractSessionContext context, Long transporterId, @N TransporterHost proxyTransporter,
                                 BackupObject backupObject, Savepoint sp, LockOwner lockOwner)
            throws ItemRecoveryServiceException, BackupServiceException, LockServiceException, TransporterServiceException {
        /* Lock the backup resources. */
        LockContainer locks = backupService.lockSavepointForGuestItemRecoverySession(sp, backupObject, lockOwner);
        // Stored before the assertion, so that a partial or refused lock set is still on the
        // context for release if the assertion throws.
        context.setLocks(locks);
        assertGuestItemRecoverySessionLockGranted(locks);

        /* Lock the proxy transporter for the session runtime */
        if (proxyTransporter != null) {
            LockContainer proxyTransporterLockContainer = lockProxyTransporterForSession(proxyTransporter, lockOwner);
            // The proxy locks are merged into the context's locks before the assertion for the
            // same reason: a failed proxy lock must not lose the savepoint locks already held.
            locks = LockContainer.mergeSuccessfulLocks(locks, proxyTransporterLockContainer);
            context.setLocks(locks);
            LockUtils.assertLocked(proxyTransporterLockContainer);
        }

        /* Assign transporter load. */
        context.setTransporterLoadRequestId(assignSessionTransporterLoad(transporterId, proxyTransporter, backupObject));
        // Logs the load request id that removeTransporterLoad later uses to free the load.
        alerter.l7info("services.flr.transporter.load.satisfied", context.getTransporterLoadRequestId());
    }

    protected LockContainer lockProxyTransporterForSession(TransporterHost proxyTransporter, LockOwner lockOwner)
            throws TransporterServiceException {
        // Locks the proxy with the GRANULAR_RECOVERY reason, the same reason that
        // assertGuestItemRecoverySessionLockGranted looks for when reporting a session that is
        // already running.
        LockTransporterForProcessingRequest lockRequest = new LockTransporterForProcessingRequest(
                proxyTransporter, lockOwner, LockingConstants.LOCK_REASON.GRANULAR_RECOVERY, false, true, false);
        return transporterService.lockTransporterForProcessing(lockRequest);
    }

    /**
     * Books one GENERIC_TASK unit on the main transporter and, when a proxy is given, one on the
     * proxy. The map is keyed by transporter id, so a proxy with the same id as transporterId
     * replaces the first entry. For example, ids 5 and 5 give one entry with one unit, while ids 5
     * and 7 give two entries with one unit each.
     */
    protected Long assignSessionTransporterLoad(
            Long transporterId,
            @N TransporterHost proxyTransporter,
            BackupObject backupObject) throws ItemRecoveryServiceException {
        StopListener transportLoadStopListener;
        AssignTransporterNonJobLoadRequest loadRequest;
        AssignTransporterLoadResponse loadResponse;
        Map<Long, LoadDetailsRequestHolder> mapLoad = new HashMap<Long, LoadDetailsRequestHolder>();

        mapLoad.put(transporterId, new LoadDetailsRequestHolder(CollectionUtils.map(
                TransporterHost.LOAD_TYPE.GENERIC_TASK, 1)
        ));
        if (proxyTransporter != null) {
            mapLoad.put(proxyTransporter.getId(), new LoadDetailsRequestHolder(CollectionUtils.map(
                    TransporterHost.LOAD_TYPE.GENERIC_TASK, 1)
            ));
        }

        /* Stop listener. */
        transportLoadStopListener = new DefaultStopListener() {
            // Never reports a stop, so the wait ends only through the service's result, for
            // example TIMED_OUT after TRANSPORTER_LOAD_TIMEOUT.
            @Override
            public boolean isStopped() {
                return false;
            }
        };

        /* Prepare load request. */
        loadRequest = new AssignTransporterNonJobLoadRequest(
                        mapLoad, TRANSPORTER_LOAD_TIMEOUT, transportLoadStopListener,
                        new RequestDescription(Lang.get("services.flr.transporter.load.title",
                        backupObject.getName()), backupObject.getId()), true);

        //  make the call
        try {
            // Transporter failures are rethrown as ItemRecoveryServiceException, so callers see
            // one exception type for load problems.
            loadResponse = transporterService.assignTransporterNonJobLoad(loadRequest);
        } catch (TransporterServiceException e) {
            throw new ItemRecoveryServiceException(e);
        }

        /* Check the result. */
        if (loadResponse.getResult() == AssignTransporterLoadResponse.RESULT.TIMED_OUT) {
            // A timeout names the proxy if there is one, otherwise the main transporter looked up
            // by id.
            String message = Lang.get("services.flr.transporter.load.full",
                    getTransporterName(proxyTransporter, transporterId));
            throw new ItemRecoveryServiceException(message);
        } else if (loadResponse.getResult() != AssignTransporterLoadResponse.RESULT.SATISFIED) {
            String message = Lang.get("services.flr.transporter.load.not.satisfied",
                    loadResponse.getResult());
            throw new ItemRecoveryServiceException(message);
        }

        return loadResponse.getRequestId();
    }

    /**
     * When the locks are not granted and the first blocking lock was taken for granular recovery,
     * it throws the specific "already running" error. Every other case, including null locks, is
     * left to LockUtils.assertLocked.
     */
    protected void assertGuestItemRecoverySessionLockGranted(@N LockContainer locks) throws LockServiceException {
        if (locks != null && locks.notGranted()) {
            BlockingLockInfo blockingLockInfo = locks.getFirstBlockingLockInfo();
            if (blockingLockInfo != null) {
                // Locks blocked for any other reason fall through to the generic assertion at the
                // end.
                if (LockingConstants.LOCK_REASON.GRANULAR_RECOVERY == blockingLockInfo.getLockReason()) {
                    //the lock is held by another granular recovery session
                    throw new LockServiceException(Lang.toKey("services.flr.error.session.already.running"));
                }
            }
        }
        LockUtils.assertLocked(locks);
    }

    /**
     * Prefers the proxy's name. Otherwise it loads the transporter by id, and it falls back to the
     * "common.na" text when no entity is found.
     */
    private String getTransporterName(
            @N TransporterHost proxyTransporter,
            Long transporterId) {
        if (proxyTransporter != null) {
            return proxyTransporter.getName();
        }
        com.company.product.services.transporter.transporterHost.model.TransporterHost
                transporterHost = gr.get(com.company.product.services.transporter.transporterHost.
                model.TransporterHost.class, transporterId);
        return transporterHost != null ? transporterHost.getName() :
                Lang.get("common.na");
    }

    /**
     * Only delegates, so it behaves exactly like releaseSessionResources and closes no native
     * sessions.
     */
    protected <T extends AbstractSessionContext> void unlockResources(T state) {
        releaseSessionResources(state);
    }

    /**
     * Used when no opening session is known, so only the session on the context can be closed.
     */
    protected void closeFlrSessionResources(AbstractSessionContext context) {
        closeFlrSessionResources(context, null);
    }

    /**
     * The openingSession is closed only when the context holds no session of its own.
     */
    protected void closeFlrSessionResources(AbstractSessionContext context, @N Session openingSession) {
        Collection<OlrSessionInfo> children;

        Session session = null;
        synchronized (context.getLOCK()) {
            // Returns early while an open is still in progress or after another caller has claimed
            // the close. Because the claim flag is checked and set inside the same monitor, only
            // one caller gets past this point per claim.
            if (context.isFlrOpenInProgress() || context.isFlrResourcesCloseClaimed()) {
                return;
            }

            context.setFlrResourcesCloseClaimed(true);

            //fall back to the opening session when the context has no session set
            session = context.getSession() != null ? context.getSession() : openingSession;

            // The children are copied before the map is cleared so they can be closed outside the
            // monitor, where a slow native close does not block other users of the context.
            children = new ArrayList<OlrSessionInfo>(context.getOlrSessions().values());

            context.setSession(null);
            context.getOlrSessions().clear();
        }
        try {
            // Children are closed before the main session. A failure on one child is logged and
            // the loop goes on to the next.
            for (OlrSessionInfo child : children) {
                try {
                    try {
                        alerter.l7info("services.flr.before.native.olr.close", context.getUuid(), child.getPath());
                    } finally {
                        // The close sits in a finally block, so it still runs if writing the log
                        // line throws.
                        child.getSession().close();
                    }
                } catch (Throwable e) {
                    alerter.error(e);
                }
            }

            if (session != null) {
                try {
                    try {
                        alerter.l7info("services.flr.before.native.flr.close", context.getUuid());
                    } finally {
                        session.close();
                    }
                } catch (Throwable e) {
                    alerter.error(e);
                }
            }
        } finally {
            // Locks and transporter load are released even if closing the sessions fails in a way
            // the inner handlers do not catch.
            releaseSessionResources(context);
        }

        // The refresh runs only after the resources are released, and runRepositoryRefresh logs
        // its own failures instead of throwing them.
        runRepositoryRefresh(context.getTargetType(), context.getTargetId());
    }

    /**
     * The load id and locks are read and nulled inside the monitor, then released outside it. A
     * caller that gets the monitor afterwards finds them null and has nothing to release.
     */
    protected void releaseSessionResources(AbstractSessionContext context) {
        Long loadRequestId;
        LockContainer locks;
        synchronized (context.getLOCK()) {
            loadRequestId = context.getTransporterLoadRequestId();
            locks = context.getLocks();

            context.setTransporterLoadRequestId(null);
            context.setLocks(null);
        }
        releaseResourcesQuietly(
                context.getTargetType(),
                loadRequestId,
                locks);
    }

    /**
     * Each release step has its own catch, so a failed unlock still lets the transporter load be
     * removed. Errors are logged and never thrown.
     */
    protected void releaseResourcesQuietly(
            ResourceConstants.TYPE targetType,
            @N Long loadRequestId,
            @N LockContainer locks) {
        //locks
        try {
            unlockBackupResources(targetType, locks);
        } catch (Throwable e) {
            alerter.error(e);
        }

        //transporter load
        try {
            removeTransporterLoad(loadRequestId);
        } catch (Throwable e) {
            alerter.error(e);
        }
    }

    /**
     * A null id means no load was booked or it was already taken off the context, so nothing is
     * removed.
     */
    private void removeTransporterLoad(@N Long loadRequestId) {
        if (loadRequestId != null) {
            transporterService.removeTransporterLoad(new RemoveTransporterLoadRequest(loadRequestId));
            alerter.l7info("services.flr.transporter.load.removed", loadRequestId);
        }
    }

    /**
     * Backup locks are released only for BACKUP_OBJECT targets. Locks held for other target types
     * are not released here.
     */
    private void unlockBackupResources(ResourceConstants.TYPE targetType, @N LockContainer locks) {
        if (ResourceConstants.TYPE.BACKUP_OBJECT.equals(targetType) && locks != null) {
            backupService.unlockBackupResources(locks);
        }
    }

    /**
     * For a backup object that still exists, it reattaches the object's repository and runs a
     * silent sync discovery on it. A missing object is skipped, and any failure is only logged.
     */
    protected void runRepositoryRefresh(ResourceConstants.TYPE targetType,
                                        long targetId) {
        try {
            if (ResourceConstants.TYPE.BACKUP_OBJECT.equals(targetType)) {
                BackupObject bo = gr.get(BackupObject.class, targetId);
                if (bo != null) {
                    BackupRepository br = gr.reattach(bo.getRepository());
                    backupService.discover(DiscoverBackupRepositoryRequest.buildSilentSyncRefresh(br));
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    @NN
    protected Credential getCredential(@NN final AgentSessionContext context) {
        CredentialDto cred = context.getCredential();
        String username = cred.getUsername();
        String privateKey = cred.getPrivateKey();
        String password = cred.getPassword();

        // A placeholder password means the DTO does not carry the real secret, so the username,
        // key and password are all reloaded from the stored credential with the DTO's id.
        if ("$FAKE_PASSWORD$".equals(password)) {
            //retrieve it from DB
            final com.company.product.services.credential.core.model.Credential credential = gr.get(
                    com.company.product.services.credential.core.model.Credential.class,
                    cred.getId());
            username = credential.getUsername();
            privateKey = credential.getPrivateKey();
            password = credential.getPassword();
        }

        // The credential targets only the single IP address of the agent session context.
        final List<String> ipAddresses = Collections.singletonList(context.getIpAddress());
        // PASSWORD and MASTER_PASSWORD types use the password-only constructor. Every other type
        // passes the private key together with the password.
        if (cred.getType() == ApiConstants.CREDENTIAL_TYPE.PASSWORD ||
                cred.getType() == ApiConstants.CREDENTIAL_TYPE.MASTER_PASSWORD) {
            //use the password-only constructor
            return new Credential(ipAddresses, username, password);
        } else {
            return new Credential(ipAddresses, username, privateKey, password);
        }
    }
}
