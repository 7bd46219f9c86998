package com.company.product.services.rts.msad.core.call;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.services.rts.msad.core.model.MsAdUserInfo;

/**
 * The result an Active Directory item recovery keeps for the user: the recovered users whose
 * passwords were changed.
 */
public class MsAdItemRecoveryResult extends Result {

    private final MsAdUserInfo[] users;

    public MsAdItemRecoveryResult(MsAdUserInfo[] users) {
        this.users = users;
    }

    public MsAdUserInfo[] getUsers() {
        return users;
    }
}
