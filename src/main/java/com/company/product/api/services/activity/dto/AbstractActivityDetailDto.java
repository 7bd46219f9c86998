package com.company.product.api.services.activity.dto;

/**
 * Base of the detailed information of an activity, one subclass per kind of activity.
 */
public abstract class AbstractActivityDetailDto {
}
