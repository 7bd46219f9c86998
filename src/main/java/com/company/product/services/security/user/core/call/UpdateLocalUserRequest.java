package com.company.product.services.security.user.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Updates a local user. applyPermissions applies a changed role to the caller's own session;
 * roleChanged marks another user's role as changed.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UpdateLocalUserRequest extends SaveLocalUserRequest {
    private Long id;
    private String username;
    private boolean applyPermissions;
    private boolean roleChanged;
    private boolean twoFaEnabled;
}
