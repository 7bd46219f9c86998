package com.company.product.api.services.backup.dto;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Parameters of a request to remove backup object savepoints.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RemoveBackupObjectSavepointsRequestDto {

    private Map<String,List<String>> savepoints;
}
