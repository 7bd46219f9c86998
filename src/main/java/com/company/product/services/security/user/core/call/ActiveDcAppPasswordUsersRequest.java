package com.company.product.services.security.user.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The users whose Active Directory direct connect application password is handled.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ActiveDcAppPasswordUsersRequest {
    private Long[] ids;
}
