package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SavepointDto {

    public enum ENCRYPTION_PASSWORD_STATE {
    }

    public enum ENCRYPTION_STATE {
    }

    public enum PROTECTED_POLICY {
    }
}
