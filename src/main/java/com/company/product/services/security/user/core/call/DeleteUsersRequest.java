package com.company.product.services.security.user.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Deletes the users.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DeleteUsersRequest {
    private Long[] ids;
}
