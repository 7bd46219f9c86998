/*
 * Links a standalone instance to its MSP over the socket machinery inherited from ProxyModule.
 * Incoming messages have their first part decoded from JSON into a RemoteCall, which is handed to
 * a new ReceivingRequestFromMspHandler thread. Outgoing requests go through sendExtraRequest,
 * which wraps a payload in a RemoteCall and queues it as an OutgoingMessage. Login sends a LOGIN
 * request whose response callback routes the result to one of three outcomes: success (dismiss
 * alarms, load licenses, re-send the opt-out), a limited retry, or failure (disconnect). A
 * lock-guarded refusal counter is shared between these paths, and alarm and persistence work runs
 * under the master-system context through RunAsClosure.
 */
package com.company.product.services.msp.standalone.socket;

import com.company.product.direct.server.rpc.RemotingSupportService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.initializer.PostInitialize;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.httpproxy.core.HttpProxyClientService;
import com.company.product.services.msp.shared.capability.MspCapabilityUtils;
import com.company.product.services.msp.shared.exceptions.MspServiceException;
import com.company.product.services.msp.shared.socket.dto.RemoteCall;
import com.company.product.services.msp.standalone.core.MspAllocatedLicenseService;
import com.company.product.services.msp.standalone.core.MspService;
import com.company.product.services.msp.standalone.event.MSPChangeCertificateDisconnectEvent;
import com.company.product.services.msp.standalone.event.MSPChangeCredentialDisconnectEvent;
import com.company.product.services.msp.standalone.event.MSPDisabledEvent;
import com.company.product.services.msp.standalone.event.MSPDisconnectedEvent;
import com.company.product.services.msp.standalone.event.MSPIncompatibleVersionEvent;
import com.company.product.services.msp.standalone.handler.ReceivingRequestFromMspHandler;
import com.company.product.services.msp.standalone.handler.STHandler;
import com.company.product.services.msp.standalone.model.MSPInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.socket.receive.dto.LoginRequest;
import com.company.product.services.multitenancy.socket.receive.dto.LoginResponse;
import com.company.product.services.multitenancy.socket.receive.dto.PingRequest;
import com.company.product.services.multitenancy.socket.receive.handler.ReceiveRequestFromRemoteTenantIntegration;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.version.VersionService;
import com.company.product.socket.ProxyModule;
import com.company.product.socket.dto.ProcessIncomingMessageRequest;
import com.company.product.socket.log.SocketCallLogger;
import com.company.product.socket.sending.MessageResponseHandler;
import com.company.product.socket.sending.dto.incoming.IncomingObject;
import com.company.product.socket.sending.dto.incoming.IncomingPart;
import com.company.product.socket.sending.dto.outgoing.OutgoingMessage;
import com.company.product.socket.utils.IncomingMessageUtils;
import com.company.product.socket.utils.MessagePartBlockUtils;
import com.company.product.socket.utils.OutgoingMessageUtils;
import com.company.product.socket.utils.SocketUtils;

import java.util.List;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Lombok generates a public getter for every instance field, so the injected services and the
 * refusal counter state are readable from outside.
 */
@Getter(AccessLevel.PUBLIC)
@Service
public class StandaloneProxyModule extends ProxyModule {
    /**
     * Maximum number of not-final login refusals that are retried before authentication failure.
     */
    static final int MAX_NOT_FINAL_LOGIN_REFUSALS = 1;
    /**
     * A gap of more than 300000 ms (five minutes) since the last OTHERS refusal starts the count
     * again from one, so widely spaced refusals can each earn a retry.
     */
    static final long NOT_FINAL_LOGIN_REFUSAL_WINDOW_MILLIS = 5 * 60 * 1000L;

    @Autowired
    private GenericResolver gr;
    @Autowired
    private RemotingSupportService remotingSupportService;

    @Autowired
    private StandaloneSocketConnectionService standaloneSocketConnectionService;

    @Autowired
    private MspService mspService;

    @Autowired
    private MspAllocatedLicenseService mspAllocatedLicenseService;

    @Autowired
    private HttpProxyClientService httpProxyClientService;

    @Qualifier("AlerterMt")
    @Autowired
    private Alerter alerter;

    @Qualifier("AlerterSocketRequest")
    @Autowired
    private Alerter alerterSocketRequest;

    @Qualifier("AlerterMSPConnection")
    @Autowired
    private Alerter alerterMsp;

    @Qualifier("SettingsService")
    @Autowired
    private SettingsService settingsService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    /**
     * Guards both fields below; the counter is read and written only inside synchronized blocks on
     * this lock.
     */
    private final Object notFinalLoginRefusalLock = new Object();
    private int notFinalLoginRefusals;
    private long lastNotFinalLoginRefusalMillis;

    /**
     * Sends every log call from the socket layer to the MSP connection alerter, so socket
     * diagnostics appear alongside the connection alarms.
     */
    private final class StandaloneSocketCallLogger implements SocketCallLogger {
        @Override
        public void warn(String key, Object... arguments) {
            alerterMsp.l7warn(key, arguments);

        }

        public void error(String key, Object... arguments) {
            alerterMsp.l7error(key, arguments);
        }

        @Override
        public void info(String key, Object... arguments) {
            alerterMsp.l7info(key, arguments);
        }

        @Override
        public void errorException(Throwable throwable) {
            alerterMsp.error(throwable);
        }
    }

    @PostInitialize
    public void initialize() throws MspServiceException {
        // The logger is set before the multitenancy check, so getLogger() returns it even when no
        // sending thread is started.
        setLogger(new StandaloneSocketCallLogger());
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            return;
        }
        try {
            // The sending thread is only set up in standalone mode, and any failure here is
            // rethrown wrapped in MspServiceException, which aborts initialization.
            setupThread("services.st.thread.sending.request");
        } catch (Throwable t) {
            throw new MspServiceException(t);
        }
    }

    /**
     * The MSP host and the throwable's message are put into a disconnected alarm, raised under the
     * master-system account.
     */
    public void handleHandshakeError(final String mspHost, final Throwable throwable) {
        new RunAsClosure() {
            @Override
            public <T> T execute() {
                alerterMsp.alarmWarning(EventConstants.SOURCE.MSP, new MSPDisconnectedEvent(mspHost, throwable.getMessage()));
                return null;
            }
        }.runAsMasterSystemNoException();
    }

    @Override
    protected void logIncomingMessage(String messageId, String message, long messageLength) {
        // The localized prefix carries the message length and id, and the raw message text is
        // appended after it.
        alerterSocketRequest.info(Lang.get("services.st.request.from.msp", messageLength, messageId) + message);
    }

    @Override
    protected void processIncomingMessage(ProcessIncomingMessageRequest request) {
        // Every error, including an empty part list, a bad JSON body or an unsupported block type,
        // is caught and logged below, so the caller never sees an exception.
        try {
            //here we process request
            List<IncomingPart> parts = request.getParts();
            // Only the first part is inspected; any further parts are ignored.
            IncomingObject firstPart = (IncomingObject) parts.get(0);
            switch (firstPart.getBlockType()) {
                case JSON:
                    byte[] firstPartBlocks = MessagePartBlockUtils.fromBlocks(firstPart.getData());
                    // The blocks are joined into bytes, turned into a String with the platform
                    // default charset, then parsed as a RemoteCall.
                    RemoteCall remoteCall = SocketUtils.getSharedGsonInstance().fromJson(new String(firstPartBlocks), RemoteCall.class);
                    //send to remoting call
                    ReceivingRequestFromMspHandler responseThread = new ReceivingRequestFromMspHandler(request.getMessageId(), remoteCall, this,
                            standaloneSocketConnectionService, remotingSupportService, alerterSocketRequest, httpProxyClientService);
                    // Handling runs on its own thread, so this method returns at once; the handler
                    // receives this module and the connection services to answer the call.
                    responseThread.start();
                    break;
                case FILE_INFO:
                case FILE_DATA:
                    throw new FeatureNotSupportedException("file parts is not supported");
                default:
                    throw new FeatureNotSupportedException("unsupported part type: " + String.valueOf(firstPart.getBlockType()));
            }
        } catch (Throwable ex) {
            alerterMsp.error(ex);
        }
    }

    // ========================================= handle authentication ========================================
    public void sendAuthenticationData() throws Exception {
        // If no MSPInfo exists, the next line throws NullPointerException, which leaves this
        // method because it declares Exception.
        MSPInfo mspInfo = getMspInfo();
        LoginRequest request = new LoginRequest(mspInfo.getUuid(), mspInfo.getStUuid(),
                LoginRequest.CLIENT_TYPE.SINGLE_TENANT_DIRECTOR,
                mspInfo.getUsername(), mspInfo.getPassword(),
                VersionService.getProductVersion().getShortVersion(),
                MspCapabilityUtils.getLocalCapabilities());

        // The identifier is captured now and passed to the retry path, so the retry closes the
        // connection the login was sent on instead of reading the current identifier later, when
        // it may differ.
        final String loginConnectionIdentifier = standaloneSocketConnectionService.getCurrentConnectionIdentifier();
        sendExtraRequest(ReceiveRequestFromRemoteTenantIntegration.TYPE.LOGIN, request, response -> {
            try {
                // A response that does not decode to a LoginResponse counts as a failure, as does
                // any exception, which is logged first.
                IncomingMessageUtils.MessageWrapper wrappedMessage = IncomingMessageUtils.fromIncomingParts(response.getParts(), LoginResponse.class, getLogger());
                if (wrappedMessage.getMessage() instanceof LoginResponse) {
                    LoginResponse loginResponse = (LoginResponse) wrappedMessage.getMessage();
                    processAuthenticationResponse(loginResponse, loginConnectionIdentifier);
                } else {
                    handleSendAuthenticationDataFailure();
                }
            } catch (Throwable ex) {
                alerterMsp.error(ex);
                handleSendAuthenticationDataFailure();
            }
        });
    }

    private void processAuthenticationResponse(final LoginResponse loginResponse,
                                               final String loginConnectionIdentifier) throws Exception {
        // OK and SUCCESS_AUTHORIZATION share the success path; INCOMPATIBLE raises an alarm and
        // then fails; OTHERS may retry; every other result fails and disconnects.
        switch (loginResponse.getResult()) {
            case OK:
            case SUCCESS_AUTHORIZATION:
                // Clearing the counter on success keeps refusals from before this login from
                // counting against later ones.
                resetNotFinalLoginRefusals();
                mspAllocatedLicenseService.onMspCapabilitiesReceived(loginResponse.getMtCapabilities());
                try {
                    // An error from the HTTP proxy service is only logged, so the success handling
                    // below still runs.
                    httpProxyClientService.onMspAuthenticated(loginResponse.getMtVersion(), loginResponse.getMtCapabilities());
                } catch (Throwable t) {
                    alerterMsp.error(t);
                }
                handleSendAuthenticationDataSuccess();
                break;
            case INCOMPATIBLE:
                // Read outside the closure, so a lookup error leaves processAuthenticationResponse
                // and reaches the catch in the response callback, which treats it as a failure.
                final MSPInfo mspInfo = getMspInfo();
                new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        alerter.alarmWarning(EventConstants.SOURCE.MSP, new MSPIncompatibleVersionEvent(mspInfo.getHost()));
                        // Disconnected and disabled alarms are dismissed so only the
                        // incompatible-version alarm remains for this host.
                        if (alerter.existNotDismissed(MSPDisconnectedEvent.class)) {
                            alerter.dismissAlarmsWithName(MSPDisconnectedEvent.class);
                        }
                        standaloneSocketConnectionService.dismissLicenseAllocationRetentionAlarmInternal();

                        if (alerter.existNotDismissed(MSPDisabledEvent.class)) {
                            alerter.dismissAlarmsWithName(MSPDisabledEvent.class);
                        }
                        return null;
                    }
                }.runAsMasterSystemNoException();
                handleSendAuthenticationDataFailure();
                break;
            case OTHERS:
                // For example, the first OTHERS result returns 1, and 1 <= 1 leads to a retry. A
                // second one within five minutes returns 2 and fails, and the failure path resets
                // the count to 0. If the second arrives more than five minutes later, the count
                // restarts at 1 and is retried again.
                int refusals = countNotFinalLoginRefusal();
                if (refusals <= MAX_NOT_FINAL_LOGIN_REFUSALS) {
                    handleSendAuthenticationDataRetry(loginResponse.getResult(), refusals, loginConnectionIdentifier);
                } else {
                    handleSendAuthenticationDataFailure();
                }
                break;
            default:
                handleSendAuthenticationDataFailure();
        }
    }

    private void handleSendAuthenticationDataRetry(LoginResponse.RESULT result, int refusals,
                                                   String loginConnectionIdentifier) {
        // Logs the refused result, the refusal count so far and the allowed maximum, then closes
        // the login connection rather than disconnecting.
        alerterMsp.l7warn("services.st.login.refused.retry", result, refusals, MAX_NOT_FINAL_LOGIN_REFUSALS);
        standaloneSocketConnectionService.closeConnectionForRetry(loginConnectionIdentifier);
    }

    /**
     * The time is read through currentTimeMillis(), which is package-visible and can be
     * overridden. A gap exactly equal to the window does not reset the count, and the window is
     * only checked once at least one refusal has been counted.
     */
    int countNotFinalLoginRefusal() {
        long now = currentTimeMillis();
        synchronized (notFinalLoginRefusalLock) {
            if (notFinalLoginRefusals > 0 && now - lastNotFinalLoginRefusalMillis > NOT_FINAL_LOGIN_REFUSAL_WINDOW_MILLIS) {
                notFinalLoginRefusals = 0;
            }
            notFinalLoginRefusals++;
            lastNotFinalLoginRefusalMillis = now;
            return notFinalLoginRefusals;
        }
    }

    /**
     * Only the count is cleared; the stale timestamp does no harm because the window check
     * requires a count above zero.
     */
    private void resetNotFinalLoginRefusals() {
        synchronized (notFinalLoginRefusalLock) {
            notFinalLoginRefusals = 0;
        }
    }

    long currentTimeMillis() {
        return System.currentTimeMillis();
    }


    /**
     * The alarm dismissals and the license reload run under the master-system account, while the
     * opt-out re-send is queued after the closure returns.
     */
    private void handleSendAuthenticationDataSuccess() {
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                alerterMsp.dismissAlarmsWithName(MSPDisconnectedEvent.class,
                        MSPChangeCertificateDisconnectEvent.class,
                        MSPChangeCredentialDisconnectEvent.class,
                        MSPDisabledEvent.class,
                        MSPIncompatibleVersionEvent.class);
                //Reset flag to false and update status
                standaloneSocketConnectionService.clearMspAllocatedLicenseDisconnected();
                mspAllocatedLicenseService.loadFromMspIfAllowed();
                return null;
            }
        }.runAsMasterSystemNoException();

        resendMspLicenseOverrideOptOut();
    }

    /**
     * Always queues a re-send of the opt-out if MSPInfo has MSP license override disallowed.
     */
    private void resendMspLicenseOverrideOptOut() {
        try {
            MSPInfo mspInfo = getMspInfo();
            // The task is queued only when the override flag is explicitly FALSE; a missing
            // record, a TRUE flag or a null flag skip it.
            if (mspInfo == null || !Boolean.FALSE.equals(mspInfo.getAllowMspLicenseOverride())) {
                return;
            }
            // The re-send runs later on the task executor as the master system, and any error
            // while queuing is logged rather than thrown.
            taskExecutorService.queue("Re-send MSP license override opt-out", BasicAccountInfo.createMasterSystem(),
                    (factory) -> mspAllocatedLicenseService.resendMspLicenseOverrideOptOut()
            );
        } catch (Throwable t) {
            alerterMsp.error(t);
        }
    }

    private void handleSendAuthenticationDataFailure() {
        // The count is reset before disconnecting, so the next connection's login starts with a
        // fresh retry budget.
        resetNotFinalLoginRefusals();
        standaloneSocketConnectionService.disconnect(alerter, settingsService);
    }

    public void markMspAllocatedLicenseDisconnectedIfConnectionClosed(STHandler handler) {
        standaloneSocketConnectionService.markMspAllocatedLicenseDisconnectedIfCurrentConnectionClosed(handler);
    }

    /**
     * A null handler is passed, so no response processing is attached to the ping.
     */
    public void sendPingData() throws Exception {
        sendExtraRequest(ReceiveRequestFromRemoteTenantIntegration.TYPE.PING, new PingRequest(), null);
    }

    public void sendExtraRequest(ReceiveRequestFromRemoteTenantIntegration.TYPE type, Object param,
                                 @N MessageResponseHandler handler) {
        try {
            // A missing MSPInfo causes a NullPointerException here, which is logged by the catch
            // below; nothing is sent and the caller sees no exception.
            MSPInfo mspInfo = getMspInfo();
            RemoteCall request = new RemoteCall()
                    .setTenantUuid(mspInfo.getUuid())
                    .setAction(type.name())
                    .setMethod("")
                    .setParameters(param);
            //prepare request
            OutgoingMessage message = new OutgoingMessage()
                    .setMessageId(UUID.randomUUID().toString())
                    .setParts(OutgoingMessageUtils.toOutgoingParts(request, true, false, null, getLogger()))
                    .setTargetStream(standaloneSocketConnectionService.getOut());
            // When both inherited debug flags are set, the request is serialized a second time
            // only so its JSON text and byte length can be logged with the message id.
            if (debugMode && logApiRequestsInDebugMode) {
                byte[] requestBytes = SocketUtils.getSharedGsonInstance().toJson(request).getBytes();
                alerterSocketRequest.info(Lang.get("services.st.request.to.msp", requestBytes.length, message.getMessageId())
                        + new String(requestBytes));
            }
            // The handler may be null, as sendPingData shows; the message is only queued here and
            // is written to the connection's current output stream later.
            putMessageToOutgoingQueue(handler, message);
        } catch (Throwable e) {
            alerterMsp.error(e);
        }
    }

    /**
     * Fetches the single MSPInfo record as master; the result can be null, and only
     * resendMspLicenseOverrideOptOut checks for that.
     */
    private MSPInfo getMspInfo() throws Exception {
        return (MSPInfo) new RunAsClosure() {
            @Override
            public <T> T execute() {
                return (T) gr.getSingleByAttribute(MSPInfo.class, null);
            }
        }.runAsMaster();
    }


    public void alarmConnectionDisconnectedByMSP(final String mspHost) {
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                final MSPInfo msp = mspService.getMSP();
                // The disabled-alarm path applies only when neither the credentials nor the
                // certificate were changed; otherwise the else branch reports the change instead.
                if (!msp.getIsUserCredentialChanged() && !msp.getIsNewSSLCertificateInstalled()) {

                    if (!standaloneSocketConnectionService.isMSPServerSocketRestart()) {

                        //Unless already set, connectionShutdownManually follows the tenant-disabled flag
                        if (!alerter.existNotDismissed(MSPDisabledEvent.class) && !alerter.existNotDismissed(MSPIncompatibleVersionEvent.class)) {
                            alerterMsp.alarmWarning(EventConstants.SOURCE.MSP, new MSPDisabledEvent(mspHost));
                        }
                        if (!standaloneSocketConnectionService.isConnectionShutdownManually()) {
                            standaloneSocketConnectionService.setConnectionShutdownManually(standaloneSocketConnectionService.isTenantDisabled());
                        }
                        // The tenant-disabled flag is cleared after being copied, so it only
                        // affects the shutdown decision for this disconnect.
                        standaloneSocketConnectionService.setTenantDisabled(false);

                        //Update last status in Settings module
                        standaloneSocketConnectionService.updateLastStateSetting(false, alerter, settingsService);

                    } else {
                        // During an MSP server socket restart only a warning is logged; no alarms
                        // or state settings are changed.
                        alerterMsp.l7warn("services.st.msp.changing.port");
                    }

                } else {
                    //Add info alarm corresponding to the msp changed information
                    alerterMsp.alarmWarning(EventConstants.SOURCE.MSP, (msp.getIsUserCredentialChanged()) ?
                            new MSPChangeCredentialDisconnectEvent(mspHost) : new MSPChangeCertificateDisconnectEvent(mspHost));

                    // The change flags are cleared and saved so the next disconnect by the MSP
                    // goes through the normal disabled-alarm path.
                    msp.resetMSPInfoChanged();
                    gr.save(msp);

                    // This disconnect is recorded as a manual shutdown and the last state is saved
                    // as disconnected.
                    standaloneSocketConnectionService.setConnectionShutdownManually(true);
                    standaloneSocketConnectionService.updateLastStateSetting(false, alerter, settingsService);
                }
                return null;
            }
        }.runAsMasterSystemNoException();
    }
}
