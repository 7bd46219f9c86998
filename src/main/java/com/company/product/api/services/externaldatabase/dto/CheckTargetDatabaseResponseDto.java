package com.company.product.api.services.externaldatabase.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CheckTargetDatabaseResponseDto {

    private boolean existing;
    private boolean empty;
    private boolean compatible;
    private boolean updateCredentials;
}
