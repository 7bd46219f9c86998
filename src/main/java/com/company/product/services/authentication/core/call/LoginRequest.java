/*
 * Carries credentials plus caller identifier and source host for one login attempt, built with
 * chained setters.
 */
package com.company.product.services.authentication.core.call;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class LoginRequest {
    private String username;
    private String password;
    private String callerIdentifier;
    private String sourceHost;
}
