package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class NasInfo {
	private boolean westernDigital;
	private String westernDigitalModel;
	private String westernDigitalVersion;
	private boolean qnap;
	private String qnapModel;
	private String qnapVersion;
	private boolean synology;
	private String synologyModel;
	private String synologyVersion;
	private boolean austor;
	private String asustorModel;
	private String asustorVersion;
	private boolean netgear;
	private String netgearModel;
	private String netgearVersion;
	private boolean freeNas;
	private String freeNasVersion;
}
