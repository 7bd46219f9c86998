/*
 * Declares no methods, so any class can implement it.
 */
package com.company.product.services.datasecurity.alert.core.call;

public interface AlertRulesOperationResponse
{
}
