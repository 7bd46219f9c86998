/*
 * Request to enable or disable a given user; chained setters return the instance for fluent
 * building.
 */
package com.company.product.services.authentication.core.call;

import com.company.product.services.authentication.user.model.User;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ChangeUserStateRequest {
    private User user;
    private boolean doEnable;
}
