package com.company.product.api.hypervisors.office365.discovery.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetAccessTokenResponseDto {
	private String accessToken;
	private String username;
	private String message;

	public GetAccessTokenResponseDto() {
	}

	public GetAccessTokenResponseDto(String message) {
		this.message = message;
	}
}
