package com.company.product.services.util.volatiles.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A tracked object as callers list it: its identifier, when it was reported and when its removal
 * first failed.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VolatileObjectShortInfo {

    private String objectId;
    private DateTime added;
    private DateTime firstFailure;
}
