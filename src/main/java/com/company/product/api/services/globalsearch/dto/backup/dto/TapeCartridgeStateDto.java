package com.company.product.api.services.globalsearch.dto.backup.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TapeCartridgeStateDto {

    private boolean incompleteBackups;
    private Collection<ApiConstants.LOCK_REASON> lockReasons;
}
