package com.company.product.api.plugin.plugins.aws.common;

public class Constants {

	public enum TYPE {
		AMI, INSTANCE, SNAPSHOT, VOLUME
	}
}
