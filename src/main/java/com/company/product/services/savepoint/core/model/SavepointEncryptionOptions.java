package com.company.product.services.savepoint.core.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SavepointEncryptionOptions {

    private Long passwordId;
}
