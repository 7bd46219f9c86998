package com.company.product.services.security.user.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Creates a local user; the password is generated when asked.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateLocalUserRequest extends SaveLocalUserRequest {
    private String username;
    private boolean generatePassword;
}
