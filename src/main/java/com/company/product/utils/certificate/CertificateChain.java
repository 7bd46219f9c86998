package com.company.product.utils.certificate;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * A certificate and the certificates of its issuers, in order.
 */
public class CertificateChain {

	private final X509Certificate leaf;
	private final List<X509Certificate> issuers;

	public CertificateChain(X509Certificate leaf, List<X509Certificate> issuers) {
		this.leaf = leaf;
		this.issuers = issuers == null ? List.of() : List.copyOf(issuers);
	}

	public X509Certificate getLeaf() {
		return leaf;
	}

	public List<X509Certificate> getIssuers() {
		return issuers;
	}

	public boolean hasIssuers() {
		return !issuers.isEmpty();
	}
}
