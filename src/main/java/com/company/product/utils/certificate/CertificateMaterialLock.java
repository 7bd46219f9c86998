package com.company.product.utils.certificate;

/**
 * The lock that every reader and writer of the certificate files of the web server holds, so that none sees them half written.
 */
public final class CertificateMaterialLock {

	private static final Object LOCK = new Object();

	private CertificateMaterialLock() {
	}

	public static Object get() {
		return LOCK;
	}
}
