package com.company.product.hypervisors.nas.discovery.core.exception;

/**
 * The share refused the credentials.
 */
public class ShareIncorrectCredentialsException extends Exception {

}
