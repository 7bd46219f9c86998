package com.company.product.services.notification.message.email.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.annotations.N;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Email settings to try out by sending a test email to the recipients, before they are saved.
 */
@Getter
@Setter
@ToString(exclude = {"password", "clientSecret", "clientCertificate", "accessToken", "refreshToken"})
@Accessors(chain = true)
public class SendTestEmailRequest {
    private CommonConstants.EMAIL_AUTHENTICATION_METHOD authenticationMethod;
    private String host;
    private Integer port;
    private String username;
    private String password;
    private CommonConstants.SMTP_CONNECTION_ENCRYPTION connectionEncryption;
    private String from;
    private String to;
    private String clientId;
    private String clientSecret;
    private String clientCertificate;
    private String tenantId;
    private String accessToken;
    private String refreshToken;
    private @N Instant expiresAt;
}
