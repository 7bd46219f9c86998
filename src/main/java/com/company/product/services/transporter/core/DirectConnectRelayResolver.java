package com.company.product.services.transporter.core;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.nakivo.nbr.controller.utils.PublicIpUtils;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Resolves which transporter should relay package writes when source and target Direct Connect
 * transporters are deployed behind different proxy transporters.
 *
 * <p>Only the local transporter is considered as relay, and only when it owns the proxy role and a
 * reachable public endpoint.
 */
public final class DirectConnectRelayResolver {

    private DirectConnectRelayResolver() {
    }

    /**
     * Resolves the relay for the given source/target transporter pair.
     *
     * <p>Returns null when either transporter is missing, when no relay is needed, or when the local
     * transporter cannot act as relay.
     *
     * @param genericResolver resolver for transporters referenced by saved deployment info
     * @param transporterService provider for the local transporter used as relay candidate
     * @param sourceTransporter source transporter with the saved runtime/deployment info
     * @param sourceProxy live source proxy, or null to load the proxy from saved deployment info
     * @param targetTransporter target transporter with the saved runtime/deployment info
     * @param targetProxy live target proxy, or null to load the proxy from saved deployment info
     * @return relay transporter when cross-proxy download should pass through another transporter
     * @throws Exception when required proxy/deployment metadata cannot be loaded
     */
    public static TransporterHost resolve(GenericResolver genericResolver,
                                          TransporterService transporterService,
                                          @N TransporterHost sourceTransporter,
                                          @N TransporterHost sourceProxy,
                                          @N TransporterHost targetTransporter,
                                          @N TransporterHost targetProxy) throws Exception {
        // Without both ends there is nothing to route, so a missing side yields no relay rather
        // than an exception.
        if (sourceTransporter == null || targetTransporter == null) {
            return null;
        }

        // A supplied live proxy wins. Saved deployment info is read only when the caller passes
        // null, and may itself yield null when the host has no proxy.
        if (sourceProxy == null) {
            sourceProxy = sourceTransporter.getProxyTransporterFromDeploymentInfo(genericResolver);
        }
        if (targetProxy == null) {
            targetProxy = targetTransporter.getProxyTransporterFromDeploymentInfo(genericResolver);
        }

        // needsRelay dereferences both transporters, which the null check above guarantees.
        if (!needsRelay(sourceTransporter, sourceProxy, targetTransporter, targetProxy)) {
            return null;
        }

        TransporterHost relay = null;
        TransporterHost localTransporter = transporterService.getLocalTransporter();
        // Only the local transporter is tried. If it fails canRelay, the result is null even
        // though a relay was needed.
        if (canRelay(localTransporter, sourceTransporter, targetTransporter)) {
            relay = localTransporter;
        }
        return relay;
    }

    /**
     * Checks whether source and target are behind proxies that are not reachable by each other.
     *
     * @param farTransporter source transporter
     * @param farProxy source proxy, or null
     * @param ordinaryTransporter target transporter
     * @param ordinaryProxy target proxy, or null
     * @return true when package read/write must pass through a relay transporter
     */
    public static boolean needsRelay(TransporterHost farTransporter,
                                     @N TransporterHost farProxy,
                                     TransporterHost ordinaryTransporter,
                                     @N TransporterHost ordinaryProxy) {
        boolean sourceBehindMachineBasedProxy = (farTransporter.isActiveDirectConnect()
                || (farProxy != null && farProxy.isActiveDirectConnect()));
        // A relay is needed only when the source side is active Direct Connect, directly or
        // through its proxy, and the target has no proxy of its own. Any target proxy gives false
        // here.
        if (!sourceBehindMachineBasedProxy || ordinaryProxy != null) {
            return false;
        }

        boolean targetIsMachineInitiatedDirectConnect = Boolean.TRUE.equals(ordinaryTransporter.getIsProxyTransporter())
                || ordinaryTransporter.isActiveDirectConnect();
        if (targetIsMachineInitiatedDirectConnect) {
            // No relay when the target is itself a proxy or an active Direct Connect transporter.
            return false;
        }

        boolean sourceAndTargetShareProxy = isSameTransporter(farTransporter, ordinaryTransporter);
        // A target on a public IP is reachable without help, so only a distinct target on a
        // non-public address needs a relay.
        return !sourceAndTargetShareProxy && !PublicIpUtils.isPublicIp(ordinaryTransporter.getHost());
    }

    /**
     * Checks whether a candidate host can safely act as relay.
     *
     * @param transporter relay candidate
     * @param farTransporter source transporter
     * @param ordinaryTransporter target transporter
     * @return true when candidate is a proxy transporter and reachable by both sides
     */
    public static boolean canRelay(@N TransporterHost transporter,
                                   TransporterHost farTransporter,
                                   TransporterHost ordinaryTransporter) {
        // The port must fit the TCP range 1..65535. The candidate must be neither end, otherwise
        // the relay would route back to the source or the target.
        return transporter != null
                && Boolean.TRUE.equals(transporter.getIsProxyTransporter())
                && !transporter.isActiveDirectConnect()
                && StringUtils.isNotBlank(transporter.getPublicIp())
                && transporter.getPublicPort() != null
                && transporter.getPublicPort() > 0
                && transporter.getPublicPort() <= 0xFFFF
                && transporter.getRuntimeInfo() != null
                && !isSameTransporter(transporter, farTransporter)
                && !isSameTransporter(transporter, ordinaryTransporter);
    }

    /**
     * Identity is decided by id when both ids are set, otherwise by host and port. Two hosts with
     * null hosts and equal ports therefore count as the same.
     */
    private static boolean isSameTransporter(TransporterHost transporter, TransporterHost otherTransporter) {
        boolean sameTransporter;
        if (transporter.getId() != null && otherTransporter.getId() != null) {
            sameTransporter = Objects.equals(transporter.getId(), otherTransporter.getId());
        } else {
            sameTransporter = Objects.equals(transporter.getHost(), otherTransporter.getHost())
                    && Objects.equals(transporter.getPort(), otherTransporter.getPort());
        }
        return sameTransporter;
    }
}
