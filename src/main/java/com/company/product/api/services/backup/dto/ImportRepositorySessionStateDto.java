package com.company.product.api.services.backup.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Import repository session state, as sent to and from the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ImportRepositorySessionStateDto {

    private ApiConstants.IMPORT_EXPIRED_RECOVERY_POINT_ACTION chosenAction;
    private String lockHolderText;
    private boolean lockTakeoverOffered;
    private String alertDescription;
    private String alertTitle;
    private String errorMessage;
    private int expiredSavepointCount;
    private Long repositoryId;
    private ApiConstants.REPOSITORY_IMPORT_STATE state;
    private Integer progress;
    private int targetSavepointCount;
    private int appliedSavepointCount;
}
