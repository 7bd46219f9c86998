package com.company.product.hypervisors.aws.constants;

import com.company.product.services.core.model.HasTypeId;

public class AwsConstants {

	static public enum TYPE implements HasTypeId {
		AWS_DISCOVERY_ITEM("AWS_DISCOVERY_ITEM"),
		AWS_REGION("AWS_REGION"),
		AWS_EC2INSTANCE("AWS_EC2INSTANCE"),
		AWS_EC2INSTANCE_SNAPSHOT("AWS_EC2INSTANCE_SNAPSHOT"),
		AWS_AMI("AWS_AMI"),
		AWS_VOLUME("AWS_VOLUME"),
		AWS_BUCKET("AWS_BUCKET"),
		AWS_AVAILABILITY_ZONE("AWS_AVAILABILITY_ZONE"),
		AWS_VPC("AWS_VPC"),
		AWS_SUBNET("AWS_SUBNET"),
		AWS_SECURITY_GROUP("AWS_SECURITY_GROUP"),
		AWS_KEY_PAIR("AWS_KEY_PAIR"),
		AWS_NETWORK_INTERFACE("AWS_NETWORK_INTERFACE"),
		AWS_TAG("AWS_TAG"),
		AWS_BACKUP_OBJECT_PHY("AWS_BACKUP_OBJECT_PHY");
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

		public static TYPE getByValue(String t) {
			for (TYPE val : TYPE.values()) {
				if (val.getValue().equals(t)) {
					return val;
				}
			}
			return null;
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
