package com.company.product.services.reporting.core.call;

import com.company.product.services.core.annotations.N;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The sheet of a user's two-factor authentication secret, its QR code and the backup codes, to
 * print. The secret and codes stay out of the string form.
 */
@Getter
@AllArgsConstructor
@ToString(of = "userId")
public class CreateUserAuthenticationBackupCodeReportRequest {
    private final @N Long userId;
    private final String secretKey;
    private final String qrCode;
    private final List<String> backupCodes;
}
