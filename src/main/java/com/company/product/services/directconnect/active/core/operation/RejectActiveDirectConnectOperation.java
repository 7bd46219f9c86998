package com.company.product.services.directconnect.active.core.operation;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.nakivo.proxy.active.client.ActiveProxyClient;

import org.springframework.stereotype.Component;

/**
 * Rejects a pending active transporter: its record is removed, and its proxy client, when connected, is marked
 * disconnected so that it is not offered again.
 */
@Component
public class RejectActiveDirectConnectOperation extends AbstractActiveDirectConnectOperation {

    public void run(final TransporterHost transporterHost) throws Exception {
        TransporterHost th = gr.reattach(transporterHost);
        if (th == null) {
            return;
        }
        String clientId = th.getRuntimeInfo().getUuid();
        alerter.l7info(Options.prefixedBy(new Identifiable[]{th}), clientId, "service.active.dc.reject");
        gr.remove(th);

        ActiveProxyClient client = clientId == null ? null : activeDirectConnectServerSocketService.getClient(clientId);
        if (client != null) {
            client.onDisconnected();
        }
        transporterHostService.checkAndNotifyPendingDirectConnectTransporters();
    }
}
