package com.company.product.services.activity.core.integration.job.service;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ActivityJobRunService {

}
