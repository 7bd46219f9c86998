/*
 * Accepts a pending active transporter. With the transporter locked, it derives a preshared key
 * from the transporter's UUID and the given password, sends the key to the connected client, and
 * polls the client until it reports accepted, unaccepted or disconnected, or the wait runs out. On
 * acceptance, the hex-encoded key and the password are saved. On timeout, the transporter is
 * removed. An exception raises an accept-failed alarm and, unless the lock was refused, marks the
 * stored transporter ERROR. The finally block refreshes pending notifications, logs the timings
 * and releases the lock.
 */
package com.company.product.services.directconnect.active.core.operation;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.directconnect.active.core.ActiveDirectConnectServiceException;
import com.company.product.services.directconnect.active.event.ActiveDirectConnectAcceptFailedAlarm;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.call.PingTransporterResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.encryption.EncryptionUtils;
import com.nakivo.proxy.active.client.ActiveProxyClient;
import com.nakivo.proxy.connection.AcceptResult;

import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

@Component
public class AcceptActiveDirectConnectOperation extends AbstractActiveDirectConnectOperation {


    public static enum REASON {
        INVALID_PASSWORD,
        LOST_CONNECTION
    }

    public AcceptResult run(final long id, final String password) throws ActiveDirectConnectServiceException {
        try {
            return doAccept(id, password);
        } catch (Throwable t) {
            throw new ActiveDirectConnectServiceException(t);
        }
    }

    private AcceptResult doAccept(final long id, final String password) throws Exception {
        TransporterHost th = gr.get(TransporterHost.class, id);
        LockResult lockResult = null;
        String failedReason = null;

        final DateTime startTime = DateTime.now();
        Object genKeyTimeStr = "";
        try {
            alerter.l7info(Options.prefixedBy(new Identifiable[]{th}), th.getRuntimeInfo().getUuid(), "service.active.dc.accept");

            lockResult = lockService.lock(th,
                    LockOwner.create(Lang.get("service.active.dc.lock")),
                    LockingConstants.LOCK_REASON.ACCEPT_ACTIVE_TRANSPORTER_PENDING
            );

            // A refused lock is thrown into the catch block. There, notGranted() is true, so the
            // transporter is not marked ERROR.
            if (lockResult.notGranted()) {
                throw new Exception(Lang.get("service.active.dc.lock.failed"));
            }

            ActiveProxyClient client = activeDirectConnectServerSocketService.getClient(th.getRuntimeInfo().getUuid());
            // With no connected client for the UUID, the method returns a DISCONNECTED result
            // instead of throwing, and the finally block still runs.
            if (client == null) {
                return new AcceptResult(false, PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.DISCONNECTED.toString());
            }

            final DateTime genStartTime = DateTime.now();
            // Only this key derivation is timed; the time goes into the finish log.
            byte[] key = EncryptionUtils.generatePresharedKey(th.getRuntimeInfo().getUuid(), password);
            genKeyTimeStr = RenderingUtils.prettySeconds(genStartTime, DateTime.now());

            client.doAcceptConnection(key);

            // Sleeps 100 ms before each check. Because of the pre-increment test against 600, the
            // body runs 601 times (count 0 through 600), roughly 60 seconds in all.
            int count = 0;
            int maxAttempts = 600;
            int wait = 100;
            do {
                Thread.sleep(wait);

                // Accepted is checked before disconnected and unaccepted, so a client reporting
                // several states counts as accepted.
                if (client.isAccepted()) {
                    // Successful accepting
                    th.getRuntimeInfo().setKey(DeployUtils.encodeHex(key));
                    // The key is stored hex-encoded next to the plain password.
                    // findTransporterWithLostUuid later recomputes the key from exactly these
                    // values.
                    th.getRuntimeInfo().setPassword(password);
                    gr.save(th);
                    return new AcceptResult(true, null);
                } else if (client.isDisconnected()) {
                    // Disconnected
                    return new AcceptResult(false, PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.DISCONNECTED.toString());
                } else if (client.isUnaccepted()) {
                    // Invalid password
                    return new AcceptResult(false, PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.INVALID_PASSWORD.toString());
                }
            } while (++count <= maxAttempts);

            // Not accepted in time. Too many attempts.
            gr.remove(th);
            // The transporter is removed from storage just before this HOST_UNREACHABLE result is
            // returned.
            return new AcceptResult(false, PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.HOST_UNREACHABLE.toString());
        } catch (Throwable t) {
            failedReason = Utils.getDescription(t);
            alerter.eventInfo(EventConstants.SOURCE.TRANSPORTER, new ActiveDirectConnectAcceptFailedAlarm(th, Utils.getDescription(t)));
            // lockResult is null when lockService.lock itself threw. In that case, and when the
            // lock was granted, the transporter is reloaded by id and its state set to ERROR.
            if (lockResult == null || !lockResult.notGranted()) {
                try {
                    th = gr.get(TransporterHost.class, id);
                    th.getStateInfo().setState(Stateful.STATE.ERROR);
                    gr.save(th);
                } catch (Throwable t1) {
                    alerter.error(t1);
                }
            }
            // The original throwable is rethrown; run wraps it in
            // ActiveDirectConnectServiceException.
            throw t;
        } finally {
            // Runs on every path, including the early returns and the rethrow.
            transporterHostService.checkAndNotifyPendingDirectConnectTransporters();


            alerter.l7info("service.active.dc.accept.finished",
                    th.getRuntimeInfo().getUuid(),
                    StringUtils.isEmpty(failedReason) ? "succeed" : "failed('" + failedReason + "')",
                    genKeyTimeStr,
                    RenderingUtils.prettySeconds(startTime, DateTime.now()));

            lockService.unlock(lockResult);
        }
    }

}
