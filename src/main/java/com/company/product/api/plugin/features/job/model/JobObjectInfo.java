package com.company.product.api.plugin.features.job.model;

import com.company.product.api.services.job.summary.dto.ListJobSavepointsResponse.SavepointInfo;
import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class JobObjectInfo {
	private String identifier;
	private String name;
	private List<SavepointInfo> savepointList;
	private String uuid;

	public JobObjectInfo() {
	}

	public JobObjectInfo(String uuid, String name) {
		this.uuid = uuid;
		this.name = name;
	}
}
