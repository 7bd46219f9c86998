package com.company.product.services.selfbackup.core.call;

import com.company.product.services.core.annotations.N;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The settings of the product's backup of itself to save and apply.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ApplySettingsRequest {
    private boolean allRepositories;
    private List<Long> repositoryIds;
    private int retention;
    private String schedule;
    private @N Long encryptionPasswordId;
    private boolean includeFileIndexingData;
}
