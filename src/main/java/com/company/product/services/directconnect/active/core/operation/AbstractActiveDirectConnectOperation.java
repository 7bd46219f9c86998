/*
 * Base for active direct-connect transporter operations, giving subclasses injected services and
 * two ways to find a transporter host for a connecting client id. getExisting matches a host by
 * the uuid in its runtime info, while findTransporterWithLostUuid finds a host whose uuid is blank
 * by deriving a preshared key from the client id and comparing it with the key the host has
 * stored.
 */
package com.company.product.services.directconnect.active.core.operation;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.directconnect.active.socket.ActiveDirectConnectServerSocketService;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.operation.AbstractTransporterOperation;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.StringUtils;
import com.company.product.utils.encryption.EncryptionUtils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractActiveDirectConnectOperation extends AbstractTransporterOperation {

    /**
     * Receives the errors thrown while deriving keys in findTransporterWithLostUuid.
     */
    @Autowired
    @Qualifier("AlerterDirectConnect")
    protected Alerter alerter;

    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    @Autowired
    protected ActiveDirectConnectServerSocketService activeDirectConnectServerSocketService;

    @Autowired
    protected UserdataSettingsService userdataSettingsService;

    @Autowired
    protected TenantService tenantService;

    @Autowired
    protected BrandingResolver brandingResolver;

    /**
     * Returns the first host whose runtime uuid equals clientId, or null when none does; hosts
     * with a null uuid never match, so a null clientId also yields null.
     */
    protected TransporterHost getExisting(String clientId) throws Exception {
        List<TransporterHost> trHosts = gr.getAll(TransporterHost.class);

        return trHosts.stream().
                filter(tr -> tr.getRuntimeInfo().getUuid() != null && tr.getRuntimeInfo().getUuid().equals(clientId)).
                findFirst().
                orElse(null);
    }

    protected TransporterHost findTransporterWithLostUuid(String clientId) {
        // A null or empty id returns null before any host is fetched.
        if (StringUtils.isEmpty(clientId)) {
            return null;
        }

        // Candidates are active direct-connect hosts with no master tenant vid, in ACCEPTED or
        // FAILED status, whose uuid is empty but whose key and password are both still set.
        final List<TransporterHost> candidates = gr.getAll(TransporterHost.class).stream()
                .filter(tr -> tr.isActiveDirectConnect()
                        && tr.getMasterTenantVid() == null
                        && (TransporterHost.DIRECT_CONNECT_STATUS.ACCEPTED.equals(tr.getDirectConnectStatus())
                        || TransporterHost.DIRECT_CONNECT_STATUS.FAILED.equals(tr.getDirectConnectStatus()))
                        && tr.getRuntimeInfo() != null
                        && StringUtils.isEmpty(tr.getRuntimeInfo().getUuid())
                        && !StringUtils.isEmpty(tr.getRuntimeInfo().getKey())
                        && !StringUtils.isEmpty(tr.getRuntimeInfo().getPassword())
                ).collect(Collectors.toList());

        for (TransporterHost tr : candidates) {
            try {
                // A host matches only if the key derived from this client id and its stored
                // password equals its stored key byte for byte.
                byte[] key = EncryptionUtils.generatePresharedKey(clientId, tr.getRuntimeInfo().getPassword());

                if (!Arrays.equals(key, tr.getRuntimeInfo().getKeyInBytes())) {
                    continue;
                }
                return tr;
            } catch (Throwable t) {
                // A failure on one candidate is reported, and the search moves on to the next one.
                alerter.error(t);
            }
        }


        return null;
    }
}
