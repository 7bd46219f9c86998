package com.company.product.hypervisors.s3compatible.constants;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.List;

public class S3CompatibleConstants {

	public static final String DEFAULT_REGION = "us-east-1";

	/**
	 * Regions of Seagate Lyve Cloud; the region is read from the endpoint host name.
	 */
	public static final List<String> SEAGATE_REGIONS = CollectionUtils.arl("us-east-1", "us-west-1", "us-central-2",
			"ap-southeast-1", "eu-west-1");

	/**
	 * Region prefixes of Synology C2 endpoints (e.g. "eu-002.s3.synologyc2.net"); the region runs up
	 * to the first dot.
	 */
	public static final List<String> SYNOLOGYC2_REGIONS = CollectionUtils.arl("us-", "eu-", "tw-");

	/**
	 * Providers recognised by the domain of their endpoint.
	 */
	public enum DOMAIN_S3_COMPATIBLE {
		SEAGATE("seagate.com"),
		SYNOLOGYC2("synologyc2.net");

		private final String value;

		DOMAIN_S3_COMPATIBLE(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	static public enum TYPE implements HasTypeId {
		S3_COMPATIBLE_DISCOVERY_ITEM("S3_COMPATIBLE_DISCOVERY_ITEM"),
		S3_COMPATIBLE_BUCKET("S3_COMPATIBLE_BUCKET"),
		S3_COMPATIBLE_REGION("S3_COMPATIBLE_REGION");
		private String value;

		TYPE(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}

		@Override
		public String getValue() {
			return value;
		}

		@Override
		public Long getTypeUuid() {
			return Long.valueOf(value.hashCode());
		}

		@Override
		public String getTypeName() {
			return name();
		}
	}
}
