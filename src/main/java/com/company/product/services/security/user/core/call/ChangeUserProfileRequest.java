package com.company.product.services.security.user.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Changes the name and email of the caller's own local user.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ChangeUserProfileRequest {
    private Long id;
    private String name;
    private String email;
}
