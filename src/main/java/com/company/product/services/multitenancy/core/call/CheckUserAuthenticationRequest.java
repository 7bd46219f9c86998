/*
 * Holds the inputs for authenticating a user within a tenant; Lombok generates accessors, equals,
 * hashCode and toString, and setters return this so calls chain.
 */
package com.company.product.services.multitenancy.core.call;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Demande d'authentification d'un utilisateur dans un tenant.
 */
@Data
@Accessors(chain = true)
public class CheckUserAuthenticationRequest {

    private String username;

    private String password;

    private String sourceHost;

    private String tenantUuid;

    private String stUuid;

    private String clientDeploymentUuid;

    /**
     * Primitive boolean, so it is false unless set.
     */
    private boolean allowFirstPairing;
}
