package com.company.product.services.activity.core.model;

import com.company.product.services.core.model.Identifiable;

/**
 * The data an activity of a type keeps besides the activity itself.
 */
public interface ActivitySpecific extends Identifiable {
}
