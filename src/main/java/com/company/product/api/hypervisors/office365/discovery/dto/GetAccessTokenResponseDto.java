package com.company.product.api.hypervisors.office365.discovery.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GetAccessTokenResponseDto {
	private String message;

	public GetAccessTokenResponseDto(String message) {
		this.message = message;
	}
}
