package com.company.product.api.hypervisors.s3compatible.inventory.dto;

import java.util.Date;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ConnectS3CompatibleResponseDto {
	private Date validFrom;
	private String fingerprint;
	private Date validTo;
	private String pinnedKey;
	private byte[] signature;
	private boolean available;
	private String issuedBy;
	private String issuedFor;
	private String signatureAlgorithmId;
	private byte[] publicKey;
	private String versionNumber;
	private String certificateSignatureAlgorithm;
	private boolean expired;
}
