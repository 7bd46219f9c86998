package com.company.product.api.hypervisors.quobject.inventory.dto;

import java.util.Date;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ConnectQuObjectResponseDto {
	private Date validFrom;
	private Date validTo;
	private byte[] signature;
	private String issuedBy;
	private String issuedFor;
	private String signatureAlgorithmId;
	private byte[] publicKey;
	private String versionNumber;
	private String certificateSignatureAlgorithm;
	private String fingerprint;
	private String pinnedKey;
	private boolean available;
}
