package com.company.product.services.rts.msad.core.call;

import com.company.product.services.rts.msad.core.model.MsAdUserInfo;
import com.company.product.services.rts.rts.core.call.RecoveryResponse;

import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * How an Active Directory item recovery ended, with the users whose passwords were changed.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class MsAdItemRecoveryResponse extends RecoveryResponse {

    private List<MsAdUserInfo> recoveryResult = Collections.emptyList();
}
