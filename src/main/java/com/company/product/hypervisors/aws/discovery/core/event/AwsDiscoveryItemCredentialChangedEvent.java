package com.company.product.hypervisors.aws.discovery.core.event;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

/**
 * Published when the keys of an AWS account change, so the repositories on its buckets take the new
 * keys.
 */
@Getter
public class AwsDiscoveryItemCredentialChangedEvent extends ApplicationEvent {

    private final Long discoveryItemId;

    private final String accessKey;

    private final String secretKey;

    public AwsDiscoveryItemCredentialChangedEvent(Object source, Long discoveryItemId, String accessKey, String secretKey) {
        super(source);
        this.discoveryItemId = discoveryItemId;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    /**
     * Names the account only; the keys are never printed.
     */
    @Override
    public String toString() {
        return "AwsDiscoveryItemCredentialChangedEvent{discoveryItemId=" + discoveryItemId + '}';
    }
}
