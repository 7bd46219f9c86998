package com.company.product.api.plugin.plugins.aws.job.common;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class Ec2AmiInfo {
	private String amiId;

	public Ec2AmiInfo(String amiId) {
		this.amiId = amiId;
	}
}
