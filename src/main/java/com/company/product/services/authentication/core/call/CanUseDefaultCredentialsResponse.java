/*
 * Result of checking whether default credentials may be used, holding the matched user and the
 * default login.
 */
package com.company.product.services.authentication.core.call;

import com.company.product.services.authentication.user.model.User;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CanUseDefaultCredentialsResponse {
    private User user;
    private String defaultLogin;

    /**
     * Depends only on user; defaultLogin may still be null when this returns true.
     */
    public boolean isPossible() {
        return user != null;
    }
}
