package com.company.product.services.activity.core.integration.repository.service;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ActivityBackupRepoMaintenanceService {

}
