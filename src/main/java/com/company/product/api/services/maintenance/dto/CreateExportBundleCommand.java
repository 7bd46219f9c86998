package com.company.product.api.services.maintenance.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CreateExportBundleCommand {

    public enum TARGET {
        FILE, EMAIL
    }

    private TARGET target;
    private boolean async;
    private boolean online;
    private Integer clientTimeOffsetToUtc;
    private String toEmail;
    private Long protectionPasswordId;
}
