package com.company.product.api.plugin.features.olr.o365team;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TeamItem implements NamedRestorableItem {

	public enum TYPE {
		TEAM, CHANNEL, FOLDER, FILE, POST, OTHER
	}

	private TYPE type;
	private String identifier;
	private String name;
}
