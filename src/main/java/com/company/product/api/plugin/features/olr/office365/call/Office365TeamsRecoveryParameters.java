package com.company.product.api.plugin.features.olr.office365.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class Office365TeamsRecoveryParameters {
	private boolean restoreTeamMemberPermissions;
	private boolean restoreTeamSettings;
	private boolean renameDeletedChannels;
}
