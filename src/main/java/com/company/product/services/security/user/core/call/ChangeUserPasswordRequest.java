package com.company.product.services.security.user.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Changes the password of the caller's own local user; the current password must be given.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ChangeUserPasswordRequest {
    private Long id;
    private String currentPassword;
    private String newPassword;
}
