package com.company.product.hypervisors.office365.plugin;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.plugins.office365.common.Constants;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;

import org.springframework.stereotype.Service;

/**
 * Maps the Office 365 inventory types to the types the Microsoft 365 plugin uses, both ways.
 */
@Service
public class Office365PluginDtoHelperService {

    /**
     * This switch and toOffice365Type are inverses. A type added to one must be added to the other,
     * or it fails with FeatureNotSupportedException.
     */
    public static PluginConstants.PluginType toPluginType(Office365Constants.TYPE type) {
        switch (type) {
            case OFFICE365_DISCOVERY_ITEM:
                return Constants.TYPE.DISCOVERY_ITEM;
            case OFFICE365_TYPE_GROUP:
                return Constants.TYPE.TYPE_GROUP;
            case OFFICE365_MAILBOX:
                return Constants.TYPE.MAILBOX;
            case OFFICE365_ONE_DRIVE:
                return Constants.TYPE.ONE_DRIVE;
            case OFFICE365_SHARE_POINT:
                return Constants.TYPE.SHARE_POINT;
            case OFFICE365_TEAM:
                return Constants.TYPE.TEAM;
            case OFFICE365_TEAM_CHANNEL:
                return Constants.TYPE.TEAM_CHANNEL;
            case OFFICE365_GROUP:
                return Constants.TYPE.GROUP;
            default:
                throw new FeatureNotSupportedException("unknown type " + type);
        }
    }

    public static HasTypeId toOffice365Type(Constants.TYPE type) {
        switch (type) {
            case DISCOVERY_ITEM:
                return Office365Constants.TYPE.OFFICE365_DISCOVERY_ITEM;
            case TYPE_GROUP:
                return Office365Constants.TYPE.OFFICE365_TYPE_GROUP;
            case MAILBOX:
                return Office365Constants.TYPE.OFFICE365_MAILBOX;
            case ONE_DRIVE:
                return Office365Constants.TYPE.OFFICE365_ONE_DRIVE;
            case SHARE_POINT:
                return Office365Constants.TYPE.OFFICE365_SHARE_POINT;
            case TEAM:
                return Office365Constants.TYPE.OFFICE365_TEAM;
            case TEAM_CHANNEL:
                return Office365Constants.TYPE.OFFICE365_TEAM_CHANNEL;
            case GROUP:
                return Office365Constants.TYPE.OFFICE365_GROUP;
            default:
                throw new FeatureNotSupportedException("unknown type " + type);
        }
    }
}
