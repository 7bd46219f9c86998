package com.company.product.api.services.activity.dto.recovery;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What a recovery of Microsoft Teams restores besides the content: the members' permissions and
 * the team settings, and whether deleted channels are recovered under a new name.
 */
@Getter
@Setter
@Accessors(chain = true)
public class Office365TeamsRecoveryParameters {
    private boolean restoreTeamMemberPermissions;
    private boolean restoreTeamSettings;
    private boolean renameDeletedChannels;
}
