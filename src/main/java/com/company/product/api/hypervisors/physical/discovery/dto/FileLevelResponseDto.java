package com.company.product.api.hypervisors.physical.discovery.dto;

import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class FileLevelResponseDto {
	private String mountedOn;
	private String errorMessage;
	private boolean exist;
	private List<FileLevelItemDto> items;
}
