package com.company.product.api.plugin.features.olr.o365team;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class TeamChatMessageItem implements NamedRestorableItem {
	private String author;
	private DateTime created;
	private String identifier;
	private String name;
	private DateTime modified;
}
