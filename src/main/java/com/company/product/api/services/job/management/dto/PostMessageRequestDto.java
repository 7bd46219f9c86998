package com.company.product.api.services.job.management.dto;

import com.company.product.constants.CommonConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Parameters of a request to post message.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PostMessageRequestDto {

    private Long jobId;
    private CommonConstants.JOB_MESSAGE message;
}
