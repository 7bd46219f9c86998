/*
 * Carries the result of an AD login step: either a ready LoginResponse that ends the login early,
 * or the resolved target user.
 */
package com.company.product.services.authentication.core.call;

import com.company.product.services.authentication.user.model.User;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AdLoginResponse {
    private LoginResponse prematureLoginResponse;
    private User targetUser;

    /**
     * Success means only that no early response was set; targetUser is not checked.
     */
    public boolean isSuccess() {
        return prematureLoginResponse == null;
    }
}
