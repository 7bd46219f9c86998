package com.company.product.api.services.backup.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class BackupObjectDto {

    public enum ENCRYPTION_PASSWORD_STATE {
    }

    public enum ENCRYPTION_STATE {
    }

    public enum SOURCE_TYPE {
    }

    public enum STATUS {
    }
}
