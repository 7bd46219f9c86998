package com.company.product.api.plugin.plugins.physical.common;

public class Constants {

	public enum TYPE {
		VOLUME, VOLUME_SNAPSHOT
	}

	public enum ARCH {
		x32, x86_64, NOT_DETECT, POWERPC, PPC64LE
	}
}
