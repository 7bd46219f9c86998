package com.company.product.api.licensing;

import com.company.product.api.licensing.model.ProductLicense;

import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;

/**
 * Reads license files, checking their signatures, and converts licenses to and from the form in which the product stores them.
 */
public interface LicensingApiService {

	/**
	 * The license of a license file, once its signature has been checked with the public key.
	 *
	 * @throws LicensingApiServiceException when the file is not a license or its signature does not match
	 */
	ProductLicense readLicense(byte[] licenseFile, InputStream publicKey) throws LicensingApiServiceException;

	byte[] serialize(ProductLicense license, boolean compressed) throws LicensingApiServiceException;

	ProductLicense deserialize(byte[] license, boolean compressed) throws LicensingApiServiceException;

	PublicKey readPublicKey(byte[] key) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException;
}
