/*
 * Builds the callback that runs when an active proxy client disconnects. If the client's tenant is
 * disabled or remote, it only logs and calls client.onDisconnected. Otherwise, as that tenant's
 * system user, it looks up the transporter by client id. A PENDING transporter is deleted. An
 * ACCEPTED one is marked INACCESSIBLE and its no-VPN alarm is replaced. Pending-transporter
 * notifications are then refreshed.
 */
package com.company.product.services.directconnect.active.core.operation;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.transporter.core.event.NoVpn4;
import com.company.product.services.transporter.core.event.NoVpn6;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;
import com.nakivo.proxy.active.client.ActiveProxyClient;
import com.nakivo.proxy.active.client.callback.DisconnectedCallback;

import org.springframework.stereotype.Component;

@Component
public class DisconnectedActiveDirectConnectOperation extends AbstractActiveDirectConnectOperation {

    /**
     * A null client is ignored. Every throwable inside the callback is logged and never reaches
     * whoever invokes it.
     */
    public DisconnectedCallback handleDisconnected() {
        return client -> {
            try {
                if (client == null) {
                    return;
                }

                final String tid = client.getTid();
                if (isUnavailableTenant(tid)) {
                    alerter.l7info("service.active.dc.disconnected.skip.tenant", client.getClientId(), tid);
                    client.onDisconnected();
                    return;
                }

                new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        doHandleDisconnected(client);

                        transporterHostService.checkAndNotifyPendingDirectConnectTransporters();

                        return null;
                    }
                }.runAsSystem(client.getTid());
            } catch (Throwable t) {
                alerter.error(t);
            }

        };
    }

    /**
     * An empty tid and the master tenant are never unavailable. Any other tenant is unavailable
     * when it is disabled or remote.
     */
    private static boolean isUnavailableTenant(String tid) {
        if (StringUtils.isEmpty(tid) || MultitenancyInfoService.isMasterTenant(tid)) {
            return false;
        }

        return (!MultitenancyInfoService.isEnabled(tid) || MultitenancyInfoService.isRemoteTenant(tid));
    }

    private void doHandleDisconnected(final ActiveProxyClient client) {
        try {
            // If no transporter has this client id, the method returns early, but the finally
            // block still calls onDisconnected.
            TransporterHost th = transporterHostService.getByUuid(client.getClientId());
            if (th == null) {
                return;
            }
            alerter.l7info("service.active.dc.disconnected.handle", client.getClientId());

            // Transporters in any status other than PENDING or ACCEPTED are left unchanged.
            if (th.getDirectConnectStatus() == TransporterHost.DIRECT_CONNECT_STATUS.PENDING) {
                // Just remove from db
                gr.remove(new Identifiable[]{th});
            } else if (th.getDirectConnectStatus() == TransporterHost.DIRECT_CONNECT_STATUS.ACCEPTED) {
                transporterHostService.setState(th, Stateful.STATE.INACCESSIBLE);

                // The licensing check picks the alarm type: NoVpn4 when calls to the mothership
                // are not allowed, NoVpn6 otherwise. Existing alarms of that class for this
                // transporter are cleared before the new one is raised.
                boolean isLicensed = licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, false);
                if (!isLicensed) {
                    alerter.clearAlarmsForItem(th, new Class[]{NoVpn4.class});
                    alerter.alarmError(EventConstants.SOURCE.TRANSPORTER, new NoVpn4(th, brandingResolver) );
                } else {
                    alerter.clearAlarmsForItem(th, new Class[]{NoVpn6.class});
                    alerter.alarmError(EventConstants.SOURCE.TRANSPORTER, new NoVpn6(th, Lang.get("notification.novpn6.reason.active.transporter.disconnected", th.getHost(), String.valueOf(th.getPort()))));
                }
            }
        } catch (Throwable t) {
            alerter.l7info("service.active.dc.disconnected.handle.failed", client.getClientId(), Utils.getDescription(t));
            alerter.error(t);
        } finally {
            // Called whether handling succeeded, failed or found nothing.
            client.onDisconnected();
        }
    }
}
