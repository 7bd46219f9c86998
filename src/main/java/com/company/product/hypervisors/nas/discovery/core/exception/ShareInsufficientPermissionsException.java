package com.company.product.hypervisors.nas.discovery.core.exception;

/**
 * The credentials lack the permissions the share needs.
 */
public class ShareInsufficientPermissionsException extends Exception {

}
