package com.company.product.api.licensing.model;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.LicensingUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A license of the product: who it was issued to and by whom, for which version, and the properties that set what it allows, keyed by the
 * names of {@link LicensingConstants.PROPERTY}.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class ProductLicense {

	private String uuid;
	private String formatVersion;
	private String productUuid;
	private String productVersion;
	private String rawType;
	private String purpose;
	private String vendor;
	private String ownerName;
	private String description;
	private DateTime created;
	private Map<String, String> properties = new LinkedHashMap<>();

	/**
	 * A copy of the license, with its own copy of the properties.
	 */
	public static ProductLicense copyOf(ProductLicense license) {
		return new ProductLicense()
				.setUuid(license.uuid)
				.setFormatVersion(license.formatVersion)
				.setProductUuid(license.productUuid)
				.setProductVersion(license.productVersion)
				.setRawType(license.rawType)
				.setPurpose(license.purpose)
				.setVendor(license.vendor)
				.setOwnerName(license.ownerName)
				.setDescription(license.description)
				.setCreated(license.created)
				.setProperties(license.properties == null ? null : new LinkedHashMap<>(license.properties));
	}

	/**
	 * The type of the license, from its raw type and its properties.
	 */
	public LicensingConstants.TYPE getType() {
		return LicensingUtils.resolveType(rawType, properties);
	}

	public boolean isTrial() {
		return getType() == LicensingConstants.TYPE.TRIAL;
	}

	public boolean isFree() {
		return getType() == LicensingConstants.TYPE.FREE;
	}

	public boolean isPromo() {
		return getType() == LicensingConstants.TYPE.PROMO;
	}

	public boolean isBeta() {
		return getType() == LicensingConstants.TYPE.BETA;
	}
}
