package com.company.product.utils.certificate;

/**
 * The entry of a key store in PEM form: its certificate, its private key, and the certificates of the issuers (empty when none).
 */
public class KeyStorePemMaterial {

	private final byte[] certificatePem;
	private final byte[] privateKeyPem;
	private final byte[] issuersPem;

	public KeyStorePemMaterial(byte[] certificatePem, byte[] privateKeyPem, byte[] issuersPem) {
		this.certificatePem = certificatePem;
		this.privateKeyPem = privateKeyPem;
		this.issuersPem = issuersPem;
	}

	public byte[] getCertificatePem() {
		return certificatePem;
	}

	public byte[] getPrivateKeyPem() {
		return privateKeyPem;
	}

	public byte[] getIssuersPem() {
		return issuersPem;
	}

	public boolean hasIssuers() {
		return issuersPem != null && issuersPem.length > 0;
	}
}
