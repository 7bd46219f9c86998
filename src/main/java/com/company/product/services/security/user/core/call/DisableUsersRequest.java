package com.company.product.services.security.user.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Disables (or enables again) the users.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DisableUsersRequest {
    private Long[] ids;
    private boolean disable;
}
