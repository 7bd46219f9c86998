package com.company.product.api.plugin.plugins.proxmox.job.common;

import com.company.product.api.plugin.plugins.proxmox.common.Constants.TYPE;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TargetHostInfo {
	private String value;
	private String value1;
	private Integer integer;
	private Integer integer3;
	private String value4;
	private String value5;
	private TYPE tYPE;
	private String value7;
	private String value8;
	private String value9;
	private Object value10;

	public TargetHostInfo(String value, String value1, Integer integer, Integer integer3, String value4, String value5, TYPE tYPE, String value7, String value8, String value9, Object value10) {
		this.value = value;
		this.value1 = value1;
		this.integer = integer;
		this.integer3 = integer3;
		this.value4 = value4;
		this.value5 = value5;
		this.tYPE = tYPE;
		this.value7 = value7;
		this.value8 = value8;
		this.value9 = value9;
		this.value10 = value10;
	}
}
