package com.company.product.services.rts.msad.core.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A user recovered to Active Directory with a new password: its name and the password it got.
 */
@Getter
@AllArgsConstructor
@ToString(exclude = "password")
public class MsAdUserInfo {

    private final String userName;
    private final String password;
}
