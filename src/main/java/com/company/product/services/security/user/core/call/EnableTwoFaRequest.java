package com.company.product.services.security.user.core.call;

import lombok.Getter;

/**
 * Turns two-factor authentication on or off for the users.
 */
@Getter
public class EnableTwoFaRequest {
    private final Long[] ids;
    private final boolean enable;

    public EnableTwoFaRequest(Long[] ids, Boolean enable) {
        this.ids = ids;
        this.enable = Boolean.TRUE.equals(enable);
    }
}
