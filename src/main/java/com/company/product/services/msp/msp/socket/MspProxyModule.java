/*
 * Tracks socket connections from remote tenants and dispatches their JSON remote calls to
 * integrations. A connection enters as a pre-login handler through addNewHandler, which limits how
 * many may wait and how long. associateHandlerWithTenant then makes it the tenant's one published
 * handler. It leaves through terminateHandler, terminateByConnectionIdentifier or
 * handleConnectionFailure, which unpublish it, abort in-flight senders, record the disconnect and
 * close the socket. Shared state is the pre-login list, the tenant map, a connection-id index
 * covering both, the pending senders for each tenant and the alarm state for each tenant. Locks
 * are taken in the order alarm gate, allocation lock, handler monitor, tenant transition stripe,
 * then the monitors of the single collections; apart from pre-login discards, sockets are closed
 * only after these locks are released.
 */
package com.company.product.services.msp.msp.socket;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.initializer.PostInitialize;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.msp.msp.event.RemoteTenantDisconnectedEvent;
import com.company.product.services.msp.msp.event.RemoteTenantIncompatibleVersionEvent;
import com.company.product.services.msp.msp.event.RemoteTenantReconnectionFail;
import com.company.product.services.msp.msp.handler.RemoteTenantHandler;
import com.company.product.services.msp.msp.handler.SendingRequestToRemoteTenantHandler;
import com.company.product.services.msp.shared.exceptions.MspServiceException;
import com.company.product.services.msp.shared.socket.dto.RemoteCall;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.socket.receive.dto.ProcessMessageRequest;
import com.company.product.services.multitenancy.socket.receive.dto.ProcessMessageResponse;
import com.company.product.services.multitenancy.socket.receive.dto.RequestInfo;
import com.company.product.services.multitenancy.socket.receive.handler.ReceiveRequestFromRemoteTenantIntegration;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.util.RemoteTenantAllocationLock;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.util.logging.Alerter;
import com.company.product.socket.ProxyModule;
import com.company.product.socket.dto.ProcessIncomingMessageRequest;
import com.company.product.socket.log.SocketCallLogger;
import com.company.product.socket.sending.dto.incoming.IncomingObject;
import com.company.product.socket.sending.dto.outgoing.OutgoingMessage;
import com.company.product.socket.utils.MessagePartBlockUtils;
import com.company.product.socket.utils.MessageUtils;
import com.company.product.socket.utils.OutgoingMessageUtils;
import com.company.product.socket.utils.SocketUtils;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class MspProxyModule extends ProxyModule {
    /**
     * Receives connection lifecycle messages and errors, including everything routed through
     * MspSocketCallLogger.
     */
    @Autowired
    @Qualifier("AlerterMSPConnection")
    private Alerter alerter;
    /**
     * Kept separate from the connection alerter so that message traffic logs go to their own
     * channel.
     */
    @Autowired
    @Qualifier("AlerterSocketRequest")
    private Alerter alerterSocketRequest;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    private MultitenancyInfoService multitenancyInfoService;
    @Autowired
    private MultitenancyService multitenancyService;
    @Autowired
    private GenericResolver gr;
    
    /**
     * Limit is checked after stale entries are pruned: with 30 entries all younger than the age
     * limit, the 31st call to addNewHandler is rejected.
     */
    private static final int MAX_CONNECTIONS_WITHOUT_AUTHENTICATION = 30;
    /**
     * Pre-login handlers created more than this many seconds ago are terminated the next time
     * addNewHandler runs.
     */
    private static final int MAX_DURATION_IN_NEW_STATE_SECONDS = 20;
    
    /**
     * Handlers that have not yet been bound to a tenant, guarded by their own monitor.
     */
    private final List<RemoteTenantHandler> newConnections = new ArrayList<>();
    /**
     * At most one published handler per tenant uuid, guarded by its own monitor; isConnected and
     * getAllConnectedTenantUuids read only this map.
     */
    private final Map<String, RemoteTenantHandler> connections = new HashMap<>();
    /**
     * Index over both pre-login and published handlers, so replies can find a stream by connection
     * id in either state.
     */
    private final Map<String, RemoteTenantHandler> handlersByConnectionId = new ConcurrentHashMap<>();
    /**
     * Striped monitors that serialize publish, unpublish and sender registration per tenant;
     * unrelated tenants can share a stripe, which only costs concurrency.
     */
    private final Object[] tenantTransitionLocks = new Object[64];
    /**
     * Entries are created on demand by alarmState and this class never removes them, so the same
     * gate and counter persist across reconnects.
     */
    private final Map<String, TenantAlarmState> alarmStatesByTenant;
    /**
     * Guarded by its own monitor and always changed under the tenant's transition lock as well.
     */
    private final Map<String, Set<SendingRequestToRemoteTenantHandler>> pendingSendersByTenant;
    
    public MspProxyModule() {
        // The array starts filled with nulls, so every stripe needs a monitor object before
        // transitionLock can synchronize on it.
        Arrays.setAll(tenantTransitionLocks, index -> new Object());
        alarmStatesByTenant = new ConcurrentHashMap<>();
        pendingSendersByTenant = new HashMap<>();
    }
    
    /**
     * alarmGate is held while a handler is published and its alarms are cleared, and again while a
     * failure alarm is raised, so the two cannot interleave. publications counts successful
     * associations and lets a failure path detect that a newer handler appeared.
     */
    private static final class TenantAlarmState {
        private final ReentrantLock alarmGate = new ReentrantLock();
        private long publications;
    }
    
    @PostInitialize
    public void initialize() {
        // The logger must be set before the sending thread starts, and setupThread runs only when
        // multitenancy mode is on.
        setLogger(new MspSocketCallLogger());
        if (MultitenancyInfoService.isMultitenancyModeEnabled())
            setupThread("services.msp.thread.sending.request");
    }
    
    public void handleHandshakeError(String peerHost, Throwable cause) {
    }
    
    /**
     * Forwards socket-layer log calls to the connection alerter; the three l7 methods take message
     * keys and arguments, and errorException passes the throwable through.
     */
    private final class MspSocketCallLogger implements SocketCallLogger {
        @Override
        public void warn(String key, Object... args) {
            alerter.l7warn(key, args);
        }
        
        public void error(String key, Object... args) {
            alerter.l7error(key, args);
        }
        
        @Override
        public void info(String key, Object... args) {
            alerter.l7info(key, args);
        }
        
        @Override
        public void errorException(Throwable t) {
            alerter.error(t);
        }
    }
    
    protected void logIncomingMessage(String messageId, String message, long messageLength) {
        // The localized header carries the length and message id, and the raw message text is
        // appended after it.
        alerterSocketRequest.info(
                Lang.get("services.msp.incoming.message", messageLength, messageId) + message);
    }
    
    private void logOutgoingMessage(OutgoingMessage message) {
        // The log entry is built from the outgoing parts so that the reported length matches the
        // data that is sent.
        MessageUtils.LogEntry entry = MessageUtils.toLogEntry(message.getParts(), getLogger());
        alerterSocketRequest.info(
                Lang.get("services.msp.outgoing.message", entry.getDataLength(), message.getMessageId()) + entry
                        .getText());
    }
    
    protected void processIncomingMessage(ProcessIncomingMessageRequest incomingRequest) {
        try {
            // Only the first part is read; any further parts of the request are ignored.
            IncomingObject in = incomingRequest.getParts().getFirst();
            switch (in.getBlockType()) {
                case JSON:
                    byte[] data = MessagePartBlockUtils.fromBlocks(in.getData());
                    // The block payload is decoded as a RemoteCall, whose action string selects
                    // the integration through its TYPE enum.
                    RemoteCall rc = SocketUtils.getSharedGsonInstance().fromJson(new String(data), RemoteCall.class);
                    String type = rc.getAction();
                    
                    ReceiveRequestFromRemoteTenantIntegration receiveRequestFromRemoteTenantIntegration =
                            integrationLocatorService.getIntegrations(ReceiveRequestFromRemoteTenantIntegration.class)
                                    .get(DtoHelperService.convertTo(ReceiveRequestFromRemoteTenantIntegration.TYPE.class,
                                            type));
                    // The tenant uuid comes from the payload itself, while host and connection id
                    // come from the socket, so the integration can compare the two.
                    RequestInfo requestInfo = new RequestInfo(rc.getTenantUuid(), incomingRequest.getSourceHost(),
                            incomingRequest.getConnectionIdentifier());
                    ProcessMessageResponse response = receiveRequestFromRemoteTenantIntegration.processMessage(
                            new ProcessMessageRequest(requestInfo, rc.getParameters()));
                    // A null response, or one without a payload, sends nothing back to the peer.
                    if (response != null && response.getResponse() != null) {
                        // The reply reuses the incoming message id so the peer can match it to its
                        // request, and it targets the same connection via the index, which also
                        // covers pre-login handlers.
                        OutgoingMessage outgoingMessage = new OutgoingMessage().setMessageId(incomingRequest
                                .getMessageId()).setTargetStream(
                                getOutByConnectionIdentifier(requestInfo.getConnectionIdentifier())).setParts(
                                OutgoingMessageUtils
                                        .toOutgoingParts(response.getResponse(), true, false, null, getLogger()))
                                .setOnMessageWriteFinished(
                                        response.getCallback());
                        // The callback from the response is attached so that the integration
                        // learns when the write has finished.
                        putMessageToOutgoingQueue(null, outgoingMessage);
                        if (debugMode && logApiRequestsInDebugMode)
                            logOutgoingMessage(outgoingMessage);
                    }
                    break;
                case FILE_DATA:
                case FILE_INFO:
                    throw new FeatureNotSupportedException("file parts are not supported");
                default:
                    throw new FeatureNotSupportedException("unsupported part type: " + in.getBlockType());
            }
        } catch (Throwable t) {
            alerter.error(t);
            terminateByConnectionIdentifier(incomingRequest.getConnectionIdentifier());
        }
    }
    
    /**
     * Prefers the published handler for the tenant and falls back to a pre-login handler already
     * tagged with that uuid; returns null when neither exists.
     */
    public ObjectOutputStream getOut(String tenantUuid) {
        ObjectOutputStream out;
        
        synchronized (connections) {
            RemoteTenantHandler handler = connections.get(tenantUuid);
            out = handler != null ? handler.getOut() : null;
        }
        
        if (out == null) {
            synchronized (newConnections) {
                RemoteTenantHandler handler =
                        newConnections.stream().filter(h -> tenantUuid.equals(h.getTenantUuid())).findFirst()
                                .orElse(null);
                out = handler != null ? handler.getOut() : null;
            }
        }
        
        return out;
    }
    
    public ObjectOutputStream getOutByConnectionIdentifier(String connectionIdentifier) {
        // Returns null both for unknown ids and for handlers already removed from the index.
        RemoteTenantHandler handler = handlersByConnectionId.get(connectionIdentifier);
        return handler == null ? null : handler.getOut();
    }
    
    public void addNewHandler(RemoteTenantHandler remoteTenantHandler) throws MspServiceException {
        List<RemoteTenantHandler> longTermHandlers = null;
        
        // Stale handlers are only collected here; they are terminated outside this monitor because
        // terminateNewHandler takes the handler monitor before newConnections, and doing it inside
        // would invert that order.
        synchronized (newConnections) {
            if (!newConnections.isEmpty()) {
                // Example: at 12:00:30 the cutoff is 12:00:10, so a handler created at 12:00:05 is
                // collected and one created at 12:00:15 stays.
                DateTime compareDate = DateTime.now().minusSeconds(MAX_DURATION_IN_NEW_STATE_SECONDS);
                for (RemoteTenantHandler handler : newConnections) {
                    if (handler.getCreated().isBefore(compareDate)) {
                        if (longTermHandlers == null)
                            longTermHandlers = new ArrayList<>();
                        
                        longTermHandlers.add(handler);
                    }
                }
            }
        }
        
        if (longTermHandlers != null)
            longTermHandlers.forEach(h -> terminateNewHandler(h.getConnectionIdentifier()));
        
        synchronized (newConnections) {
            // On rejection the new handler is neither listed nor indexed, so the caller still owns
            // its socket.
            if (newConnections.size() >= MAX_CONNECTIONS_WITHOUT_AUTHENTICATION)
                throw new MspServiceException(
                        Lang.get("services.msp.thread.too.many.new.connections", MAX_CONNECTIONS_WITHOUT_AUTHENTICATION));
            
            newConnections.add(remoteTenantHandler);
            // The handler is indexed in the same block as it is listed, so replies can reach it
            // before it logs in.
            handlersByConnectionId.put(remoteTenantHandler.getConnectionIdentifier(), remoteTenantHandler);
        }
    }
    
    public void associateHandlerWithTenant(String matchIdentifier, String tenantUuid, String peerHost)
            throws MspServiceException {
        // Removing the handler from the pre-login list first means a second association, or
        // terminateNewHandler for the same id, finds nothing.
        RemoteTenantHandler foundHandler = getAndRemoveHandlerFromNewList(matchIdentifier);
        if (foundHandler == null)
            throw new MspServiceException(Lang.get("services.msp.thread.cannot.find.the.new.connection"));
        
        // Handlers collected here are closed in the finally block after every lock is released,
        // and this happens also when an exception is thrown.
        List<RemoteTenantHandler> handlersToClose = new ArrayList<>(2);
        TenantAlarmState alarmState = alarmState(tenantUuid);
        
        // The gate is held across publication and the clearing of alarms, so
        // handleConnectionFailure either sees the new publication count or raises its alarm before
        // the alarms are cleared.
        alarmState.alarmGate.lock();
        RemoteTenantAllocationLock.LOCK.lock();
        try {
            synchronized (foundHandler) {
                synchronized (transitionLock(tenantUuid)) {
                    // The peer may have dropped while the handler waited for the locks.
                    if (!foundHandler.isConnected()) {
                        unpublishHandler(foundHandler);
                        handlersToClose.add(foundHandler);
                        throw new MspServiceException(Lang.get("services.msp.thread.cannot.find.the.new.connection"));
                    }
                    
                    // Persisting the peer address records the tenant as connected; if that fails,
                    // the handler is dropped before it is ever published.
                    if (!markRemoteTenantConnected(tenantUuid, peerHost)) {
                        unpublishHandler(foundHandler);
                        handlersToClose.add(foundHandler);
                        throw new MspServiceException("Cannot persist remote tenant connection");
                    }

                    // A second check, because the connection can die during persistence; the
                    // tenant is then marked disconnected again unless another handler is already
                    // published for it.
                    if (!foundHandler.isConnected()) {
                        unpublishHandler(foundHandler);
                        handlersToClose.add(foundHandler);
                        boolean tenantHasNoNewConnection;
                        synchronized (connections) {
                            tenantHasNoNewConnection = !connections.containsKey(tenantUuid);
                        }
                        if (tenantHasNoNewConnection)
                            markRemoteTenantDisconnected(tenantUuid);
                        throw new MspServiceException(Lang.get("services.msp.thread.cannot.find.the.new.connection"));
                    }
                    
                    RemoteTenantHandler oldHandler;
                    synchronized (connections) {
                        // Replacing a handler skips markRemoteTenantDisconnected, because the
                        // tenant stays connected through the new one.
                        oldHandler = connections.remove(tenantUuid);
                    }
                    if (oldHandler != null) {
                        alerter.l7info("services.msp.thread.already.has.connection", tenantUuid,
                                oldHandler.getPeerHost(), oldHandler.getConnectionIdentifier(), oldHandler.getName(),
                                oldHandler.getCreated());
                        // Senders still bound to the old stream are failed now; a later failure on
                        // the old handler finds it no longer current and raises no alarm.
                        abortPendingSendersForTenant(tenantUuid, connectionLost(tenantUuid));
                        unpublishHandler(oldHandler);
                        handlersToClose.add(oldHandler);
                    }
                    
                    // The uuid is set under the handler monitor, so handleConnectionFailure and
                    // terminateByConnectionIdentifier, which read it under the same monitor, see
                    // either pre-login or fully published.
                    foundHandler.setTenantUuid(tenantUuid);
                    synchronized (connections) {
                        connections.put(tenantUuid, foundHandler);
                    }
                    // Incremented under both the gate and the transition stripe, which lets
                    // handleConnectionFailure snapshot it under one and compare it under the
                    // other.
                    alarmState.publications++;
                    clearAlarmsForTenant(tenantUuid);
                }
            }
        } finally {
            RemoteTenantAllocationLock.LOCK.unlock();
            alarmState.alarmGate.unlock();
            handlersToClose.forEach(this::closeSocket);
        }
    }
    
    public void terminateNewHandler(String matchingIdentifier) {
        // A no-op if the handler already left the pre-login list, for example after a successful
        // association.
        RemoteTenantHandler foundHandler = getAndRemoveHandlerFromNewList(matchingIdentifier);
        if (foundHandler != null) {
            synchronized (foundHandler) {
                discardPreLoginHandler(foundHandler);
            }
        }
    }
    
    /**
     * Unpublishes under the transition stripe and closes the socket outside it; null or unknown
     * tenants are ignored.
     */
    public void terminateHandler(String tenantUuid) {
        if (tenantUuid == null)
            return;
        
        RemoteTenantHandler terminatedHandler = null;

        synchronized (transitionLock(tenantUuid)) {
            RemoteTenantHandler foundHandler;
            synchronized (connections) {
                foundHandler = connections.get(tenantUuid);
            }
            if (foundHandler != null && unpublishCurrentHandler(tenantUuid, foundHandler))
                terminatedHandler = foundHandler;
        }

        if (terminatedHandler != null)
            closeSocket(terminatedHandler);
    }
    
    /**
     * Pre-login handlers are simply discarded. For a published handler, only the current one
     * triggers the unpublish, and an alarm is raised only if no newer handler was published in the
     * meantime. closedByPartner chooses between the disconnected alarm and the
     * reconnection-failure alarm.
     */
    public void handleConnectionFailure(RemoteTenantHandler failedHandler, boolean closedByPartner) {
        String tenantUuid;
        boolean wasCurrent;
        long observedPublications = 0;
        
        synchronized (failedHandler) {
            tenantUuid = failedHandler.getTenantUuid();
            if (tenantUuid == null) {
                discardPreLoginHandler(failedHandler);
                return;
            }
            
            synchronized (transitionLock(tenantUuid)) {
                // The snapshot is taken in the same block that unpublishes the handler, so it
                // reflects the publication that this failure ended.
                wasCurrent = unpublishCurrentHandler(tenantUuid, failedHandler);
                if (wasCurrent)
                    observedPublications = alarmState(tenantUuid).publications;
            }
        }
        
        if (!wasCurrent)
            return;

        TenantAlarmState alarmState = alarmState(tenantUuid);
        try {
            alarmState.alarmGate.lock();
            try {
                // Example: the snapshot is 3 and a reconnect completes before the gate is
                // acquired, making the count 4; the values differ, so no alarm is raised for a
                // tenant that is connected again.
                if (alarmState.publications != observedPublications)
                    return;
                
                if (closedByPartner)
                    alarmConnectionDisconnectedByST(tenantUuid);
                else
                    alarmReconnectionFail(tenantUuid);
            } finally {
                alarmState.alarmGate.unlock();
            }
        } finally {
            // The socket is closed even when the alarm is skipped or throws.
            closeSocket(failedHandler);
        }
    }
    
    /**
     * Removes the handler from both the list and the index before closing it; callers hold the
     * handler monitor, so the newConnections monitor is taken after it.
     */
    private void discardPreLoginHandler(RemoteTenantHandler handler) {
        synchronized (newConnections) {
            newConnections.remove(handler);
        }
        unpublishHandler(handler);
        closeSocket(handler);
    }
    
    private Object transitionLock(String tenantUuid) {
        // floorMod keeps the index non-negative: a hash of -1 maps to stripe 63, where the
        // remainder operator would give -1.
        return tenantTransitionLocks[Math.floorMod(tenantUuid.hashCode(), tenantTransitionLocks.length)];
    }
    
    private TenantAlarmState alarmState(String tenantUuid) {
        // computeIfAbsent on the concurrent map ensures that all callers for one tenant share a
        // single state object.
        return alarmStatesByTenant.computeIfAbsent(tenantUuid, id -> new TenantAlarmState());
    }
    
    private IOException connectionLost(String tenantUuid) {
        return new IOException(Lang.get("services.msp.connection.to.remote.tenant.lost", tenantUuid));
    }
    
    /**
     * The identity check lets a stale handler's failure be ignored once a newer handler holds the
     * slot. Callers hold the transition stripe, so no sender can register between the removal and
     * the abort sweep.
     */
    private boolean unpublishCurrentHandler(String tenantUuid, RemoteTenantHandler handler) {
        synchronized (connections) {
            if (connections.get(tenantUuid) != handler)
                return false;
            connections.remove(tenantUuid);
        }
        abortPendingSendersForTenant(tenantUuid, connectionLost(tenantUuid));
        markRemoteTenantDisconnected(tenantUuid);
        unpublishHandler(handler);
        return true;
    }
    
    private void unpublishHandler(RemoteTenantHandler handler) {
        // The two-argument remove deletes the entry only while it still maps to this handler.
        handlersByConnectionId.remove(handler.getConnectionIdentifier(), handler);
    }
    
    /**
     * Any Throwable from cleanupPartition, terminateConnection or interrupt is logged and
     * swallowed, so closing never propagates out of finally blocks.
     */
    private void closeSocket(RemoteTenantHandler handler) {
        try {
            cleanupPartition(handler.getOut());
            handler.terminateConnection();
            handler.interrupt();
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
    
    /**
     * Runs through runAsMasterSystemNoException, so failures are not reported back to
     * associateHandlerWithTenant.
     */
    private void clearAlarmsForTenant(String tenantUuid) {
        new RunAsClosure() {
            public <T> T execute()
                    throws Exception {
                multitenancyService.clearAlarmsForTenant(tenantUuid);
                return null;
            }
        }.runAsMasterSystemNoException();
    }
    
    private boolean markRemoteTenantConnected(String tenantUuid, String peerHost) {
        Boolean updated = new RunAsClosure() {
            public <T> T execute() {
                try {
                    return (T) Boolean.valueOf(multitenancyService.updateLastUsedAddress(tenantUuid, peerHost));
                } catch (Throwable t) {
                    alerter.error(t);
                    return (T) Boolean.FALSE;
                }
            }
        }.runAsMasterSystemNoException();
        // A null result from the closure counts as failure, as does any exception, which the
        // closure turns into FALSE.
        return Boolean.TRUE.equals(updated);
    }

    /**
     * Register an in-flight send against the tenant it targets, or fail it immediately if the
     * tenant has no live connection. Registration happens under the tenant's transition lock, so
     * a sender is either registered before teardown (and then swept by
     * {@link #abortPendingSendersForTenant}) or aborted right here.
     */
    public void registerPendingSender(String tenantUuid, SendingRequestToRemoteTenantHandler sender) {
        if (tenantUuid == null || sender == null)
            return;
        
        synchronized (transitionLock(tenantUuid)) {
            RemoteTenantHandler handler;
            synchronized (connections) {
                handler = connections.get(tenantUuid);
            }
            // A published handler that is no longer connected is treated like no handler at all,
            // so the sender fails at once instead of waiting for a teardown sweep.
            if (handler == null || !handler.isConnected()) {
                sender.bindTargetStream(null);
                sender.abortWithError(connectionLost(tenantUuid));
                return;
            }
            // The stream is bound before registration, so any sender that teardown later aborts
            // already holds the stream it was using.
            sender.bindTargetStream(handler.getOut());
            
            synchronized (pendingSendersByTenant) {
                pendingSendersByTenant.computeIfAbsent(tenantUuid, key -> new HashSet<>()).add(sender);
            }
        }
    }
    
    /**
     * Unregister a sender from the tenant it targets.
     */
    public void unregisterPendingSender(String tenantUuid, SendingRequestToRemoteTenantHandler sender) {
        if (tenantUuid == null || sender == null)
            return;
        
        // The transition stripe orders this removal with registration and the teardown sweep for
        // the same tenant.
        synchronized (transitionLock(tenantUuid)) {
            synchronized (pendingSendersByTenant) {
                Set<SendingRequestToRemoteTenantHandler> set = pendingSendersByTenant.get(tenantUuid);
                if (set == null)
                    return;
                set.remove(sender);
                // Empty sets are removed so the map holds only tenants with senders in flight.
                if (set.isEmpty())
                    pendingSendersByTenant.remove(tenantUuid);
            }
        }
    }
    
    /**
     * The connection for the tenant is gone: abort every send currently in flight to it.
     * The set is detached under the lock and aborted outside it.
     */
    private void abortPendingSendersForTenant(String tenantUuid, Throwable cause) {
        Set<SendingRequestToRemoteTenantHandler> pending;
        synchronized (pendingSendersByTenant) {
            Set<SendingRequestToRemoteTenantHandler> removed = pendingSendersByTenant.remove(tenantUuid);
            // Removing the set detaches it, so a sender that calls unregisterPendingSender during
            // its abort finds nothing and returns.
            pending = removed == null ? Collections.emptySet() : new HashSet<>(removed);
        }
        for (SendingRequestToRemoteTenantHandler sender : pending) {
            try {
                // Each abort is isolated, so one sender that throws does not stop the others from
                // being failed.
                sender.abortWithError(cause);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    public void terminateByConnectionIdentifier(String connectionIdentifier) {
        if (connectionIdentifier == null)
            return;
        
        // The index covers both states, so one lookup serves pre-login and published handlers.
        RemoteTenantHandler handler = handlersByConnectionId.get(connectionIdentifier);
        if (handler == null)
            return;
        boolean wasCurrent;
        synchronized (handler) {
            String tenantUuid = handler.getTenantUuid();
            if (tenantUuid == null) {
                discardPreLoginHandler(handler);
                return;
            }
            synchronized (transitionLock(tenantUuid)) {
                wasCurrent = unpublishCurrentHandler(tenantUuid, handler);
            }
        }
        // A handler that was no longer current is left open here; its replacement owns the tenant
        // slot.
        if (wasCurrent)
            closeSocket(handler);
    }
    
    private void markRemoteTenantDisconnected(String tenantUuid) {
        // Null uuids are skipped, and failures inside the closure are only logged.
        if (tenantUuid == null)
            return;
        
        new RunAsClosure() {
            public <T> T execute() {
                try {
                    multitenancyService.markRemoteTenantDisconnected(tenantUuid);
                } catch (Throwable t) {
                    alerter.error(t);
                }
                return null;
            }
        }.runAsMasterSystemNoException();
    }
    
    private RemoteTenantHandler getAndRemoveHandlerFromNewList(String matchingIdentifier) {
        RemoteTenantHandler foundHandler = null;
        synchronized (newConnections) {
            Iterator<RemoteTenantHandler> it = newConnections.iterator();
            while (it.hasNext()) {
                RemoteTenantHandler rt = it.next();
                // Matches on connection id and removes only the first match; returns null when no
                // handler matches.
                if (matchingIdentifier.equals(rt.getConnectionIdentifier())) {
                    foundHandler = rt;
                    it.remove();
                    break;
                }
            }
        }
        return foundHandler;
    }
    
    /**
     * Pre-login handlers are not counted, even when they already carry this uuid.
     */
    public boolean isConnected(String tenantUuid) {
        synchronized (connections) {
            return connections.containsKey(tenantUuid);
        }
    }
    
    public void alarmReconnectionFail(String tenantUuid) {
        try {
            new RunAsClosure() {
                public <T> T execute() {
                    try {
                        Tenant tenant = gr.getByUuid(Tenant.class, tenantUuid);
                        if (tenant == null)
                            return null;
                        
                        // Only tenants with a recorded last used address get this alarm, and not
                        // while an undismissed reconnection-failure alarm already exists for them.
                        boolean lastAddressExists = tenant.getRemoteTenantInfo() != null &&
                                tenant.getRemoteTenantInfo().getLastUsedAddress() != null;
                        
                        if (lastAddressExists && !alerter
                                .existNotDismissed(ResourceConstants.TYPE.TENANT.getTypeUuid(), tenant.getId(),
                                        RemoteTenantReconnectionFail.class))
                            alerter.alarmWarning(EventConstants.SOURCE.MSP,
                                    new RemoteTenantReconnectionFail(tenant.getId(), tenant.getName()));
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                    
                    return null;
                }
            }.runAsMasterSystemNoException();
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
    
    public void alarmConnectionDisconnectedByST(String tenantUuid) {
        // Tenants without tenant info get no alarm.
        TenantInfo oTenantInfo = multitenancyInfoService.getTenantInfo(tenantUuid);
        if (oTenantInfo == null)
            return;
        
        new RunAsClosure() {
            public <T> T execute() {
                try {
                    // An undismissed incompatible-version or disconnected alarm suppresses a new
                    // one; if this check throws, the error is logged and the alarm is still
                    // raised.
                    if (alerter
                            .existNotDismissed(ResourceConstants.TYPE.TENANT.getTypeUuid(), oTenantInfo.getTenantId(),
                                    RemoteTenantIncompatibleVersionEvent.class) ||
                            alerter
                                    .existNotDismissed(ResourceConstants.TYPE.TENANT.getTypeUuid(),
                                            oTenantInfo.getTenantId(), RemoteTenantDisconnectedEvent.class))
                        return null;
                } catch (Throwable t) {
                    alerter.error(t);
                }
                
                alerter.alarmWarning(EventConstants.SOURCE.MSP,
                        new RemoteTenantDisconnectedEvent(oTenantInfo.getTenantId(), oTenantInfo.getName()));
                return null;
            }
        }.runAsMasterSystemNoException();
    }
    
    public Set<String> getAllConnectedTenantUuids() {
        synchronized (connections) {
            // Returns a copy taken under the monitor, so callers can iterate it while connections
            // change.
            return new HashSet<>(connections.keySet());
        }
    }
}
