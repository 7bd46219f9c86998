/*
 * Checked exception with no fields or message; callers must catch or declare it.
 */
package com.company.product.hypervisors.physical.discovery.core.exception;

public class AccountInsufficientPermissionException extends Exception {

}
