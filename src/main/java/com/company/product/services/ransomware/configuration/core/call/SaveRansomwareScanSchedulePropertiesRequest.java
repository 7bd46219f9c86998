package com.company.product.services.ransomware.configuration.core.call;

import com.company.product.services.util.schedule.model.Schedule;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The schedule of the ransomware scan; no valid id creates a new one.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class SaveRansomwareScanSchedulePropertiesRequest {

    private Long id;
    private Boolean enabled;
    private Schedule schedule;
}
