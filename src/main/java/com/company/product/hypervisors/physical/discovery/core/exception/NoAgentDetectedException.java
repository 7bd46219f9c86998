package com.company.product.hypervisors.physical.discovery.core.exception;

/**
 * No installed transporter was found on a machine added with useExistingAgent.
 */
public class NoAgentDetectedException extends Exception {

    public NoAgentDetectedException() {
    }
}
