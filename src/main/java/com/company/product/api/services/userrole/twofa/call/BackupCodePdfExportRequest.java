package com.company.product.api.services.userrole.twofa.call;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class BackupCodePdfExportRequest {

    private Long userId;
    private String secretKey;
    private String qrCode;
    private List<String> backupCodes;
}
