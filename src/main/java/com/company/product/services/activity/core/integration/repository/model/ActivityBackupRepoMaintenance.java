package com.company.product.services.activity.core.integration.repository.model;

import com.company.product.services.activity.core.model.Activity;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ActivityBackupRepoMaintenance {

    private Activity activity;

    private Long backupRepositoryId;
}
