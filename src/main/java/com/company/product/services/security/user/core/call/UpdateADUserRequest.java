package com.company.product.services.security.user.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Updates the product-side data of a user imported from Active Directory.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UpdateADUserRequest {
    private Long id;
    private String description;
    private Long roleId;
    private boolean twoFaEnabled;
    private boolean applyPermissions;
    private boolean roleChanged;
}
