package com.company.product.api.plugin.features.job.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An object that a plugin job reads or writes, as the plugin knows it: its identifier on the host or
 * in the repository (a MOR id, a VM uuid, a backup object uuid), and its name.
 */
@Getter
@Setter
@Accessors(chain = true)
public class JobObjectInfo {
	private String identifier;
	private String name;

	public JobObjectInfo(String identifier, String name) {
		this.identifier = identifier;
		this.name = name;
	}
}
