package com.company.product.services.notification.message.email.dto;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.annotations.N;

import java.time.Instant;

import org.apache.commons.lang3.StringUtils;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * How emails are sent: through an SMTP server, or through Gmail or Microsoft 365 with OAuth
 * tokens.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(exclude = {"password", "clientSecret", "clientCertificate", "accessToken", "refreshToken"})
@Accessors(chain = true)
public class EmailSettings {
    private String host;
    private String user;
    private String password;
    private String from;
    private String to;
    private Integer port;
    private CommonConstants.SMTP_CONNECTION_ENCRYPTION connectionEncryption;
    private CommonConstants.SMTP_LOCAL_HOST_MODE localHostMode;
    private String localHostName;
    private CommonConstants.SMTP_TLS_VERSION tlsVersion;
    private CommonConstants.EMAIL_AUTHENTICATION_METHOD authenticationMethod;
    private String clientId;
    private String clientSecret;
    private String clientCertificate;
    private String tenantId;
    private String accessToken;
    private String refreshToken;
    private @N Instant expiresAt;

    public EmailSettings(String host, String user, String password, String from, String to, Integer port,
                         CommonConstants.SMTP_CONNECTION_ENCRYPTION connectionEncryption,
                         CommonConstants.SMTP_LOCAL_HOST_MODE localHostMode, String localHostName,
                         CommonConstants.SMTP_TLS_VERSION tlsVersion,
                         CommonConstants.EMAIL_AUTHENTICATION_METHOD authenticationMethod) {
        this.host = host;
        this.user = user;
        this.password = password;
        this.from = from;
        this.to = to;
        this.port = port;
        this.connectionEncryption = connectionEncryption;
        this.localHostMode = localHostMode;
        this.localHostName = localHostName;
        this.tlsVersion = tlsVersion;
        this.authenticationMethod = authenticationMethod;
    }

    /**
     * Whether the SMTP server needs a login.
     */
    public boolean hasAuth() {
        return StringUtils.isNotEmpty(user);
    }

    /**
     * Whether emails can be sent: a sender and, by the method, an SMTP server or the OAuth client
     * and a token.
     */
    public boolean isValid() {
        if (authenticationMethod == null || StringUtils.isBlank(from)) {
            return false;
        }
        return switch (authenticationMethod) {
            case SMTP_TRADITIONAL -> StringUtils.isNotBlank(host) && port != null && port > 0;
            case GMAIL_OAUTH2 -> StringUtils.isNotBlank(clientId) && StringUtils.isNotBlank(refreshToken);
            case MICROSOFT365_OAUTH2 -> StringUtils.isNotBlank(clientId) && StringUtils.isNotBlank(tenantId)
                    && (StringUtils.isNotBlank(clientSecret) || StringUtils.isNotBlank(clientCertificate));
        };
    }
}
