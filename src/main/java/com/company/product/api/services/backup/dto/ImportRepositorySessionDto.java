package com.company.product.api.services.backup.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Import repository session, as sent to and from the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ImportRepositorySessionDto {

    private Long repositoryId;
    private String sessionUuid;
}
