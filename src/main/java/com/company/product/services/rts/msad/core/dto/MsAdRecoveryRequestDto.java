package com.company.product.services.rts.msad.core.dto;

import com.company.product.services.rts.msad.core.call.MsAdItemRecoveryRequest;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The settings of a Microsoft Active Directory item recovery, as carried by its events.
 */
@Data
@Accessors(chain = true)
public class MsAdRecoveryRequestDto {
    private MsAdItemRecoveryRequest.RECOVERY_TYPE recoveryType;
    private MsAdItemRecoveryRequest.USER_PASSWORD userPassword;
    private String databasePath;

    public MsAdRecoveryRequestDto(MsAdItemRecoveryRequest request) {
        this.recoveryType = request.getRecoveryType();
        this.userPassword = request.getUserPassword();
    }
}
