package com.company.product.hypervisors.quobject.discovery.core.exception;

import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectDiscoveryItem;

/**
 * Exception, in case the certificate associated with the minio endpoint is expired.
 * This object storage won't be discovered. Also, if it was discovered earlier,
 * a discovery event would be sent and the object storage marked as expired.
 * This special situation is admin interface now to distinguish this
 * situation from the other unauthenticated problems.
 */
public class QuObjectExpiredCertificateException extends Exception {

    /**
     * discovery item with the expired certificate.
     */
    private final QuObjectDiscoveryItem expiredDi;

    /**
     * The item is stored as given, without a null check, and getExpiredDi returns the same
     * reference. No message is set, so handlers depend on this item.
     */
    public QuObjectExpiredCertificateException(final QuObjectDiscoveryItem expiredDi) {
        this.expiredDi = expiredDi;
    }

    /**
     * @return Discovery item with the expired certificate.
     */
    public QuObjectDiscoveryItem getExpiredDi() {
        return expiredDi;
    }
}
