package com.company.product.services.savepoint.core.call;

import com.company.product.constants.CommonConstants;

import org.joda.time.DateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What a finished data copy records on the newest savepoint of the target item: the execution
 * step that made it, when the data was copied, the schedule that ran and the description.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
public class UpdateSavepointJobInfoRequest {

    private String sourceVid;
    private String targetVid;
    private CommonConstants.HvType hvType;
    private Long jobExecutionStepId;
    private DateTime copyDate;
    private String scheduleName;
    private String description;
}
