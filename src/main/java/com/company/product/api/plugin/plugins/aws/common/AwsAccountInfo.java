package com.company.product.api.plugin.plugins.aws.common;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The AWS account and region that a plugin job works in: the access key pair to sign in with and
 * the region id (e.g. eu-west-1).
 */
@Getter
@AllArgsConstructor
@ToString(exclude = "secretAccessKey")
public class AwsAccountInfo {
	private final String accessKey;
	private final String secretAccessKey;
	private final String region;
}
