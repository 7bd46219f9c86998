package com.company.product.services.util.expert.snmp.core.dto;

import com.company.product.services.util.expert.snmp.core.SnmpIntegrationConstants;

import java.net.InetAddress;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

/**
 * Where and how events are sent as SNMP traps: the manager's address, the SNMP version and its
 * credentials (community for v1/v2c, user for v3), and the system data sent along.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class SnmpConfiguration {

    private String host;
    private InetAddress resolvedHost;
    private int port;
    private SnmpIntegrationConstants.TRANSPORT transport;
    private int requestTimeoutWithRetries;
    private int retries;
    private SnmpIntegrationConstants.VERSION version;
    private byte[] localEngineId;
    private String localHostname;
    private String sysName;
    private String sysContact;
    private String sysLocation;
    private String sysDescription;
    private String username;
    private String password;
    private String encryptionPassword;
    private String communityString;
    private SnmpIntegrationConstants.SECURITY_LEVEL securityLevel;
    private SnmpIntegrationConstants.AUTHENTICATION_PROTOCOL authenticationProtocol;
    private SnmpIntegrationConstants.PRIVACY_PROTOCOL privacyProtocol;

    /**
     * A manager host and port, a transport and a version, with a community (v1, v2c) or a user
     * (v3) to send as.
     */
    public boolean isValid() {
        if (StringUtils.isEmpty(host) || port <= 0 || port > 65535 || transport == null || version == null) {
            return false;
        }
        return version == SnmpIntegrationConstants.VERSION.V3 ? hasUserInfo() : StringUtils.isNotEmpty(communityString);
    }

    /**
     * Whether a v3 user is configured.
     */
    public boolean hasUserInfo() {
        return StringUtils.isNotEmpty(username);
    }
}
