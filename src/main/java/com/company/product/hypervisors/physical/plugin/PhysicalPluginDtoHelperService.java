package com.company.product.hypervisors.physical.plugin;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.plugins.physical.common.Constants;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;

import org.springframework.stereotype.Service;

/**
 * Maps the physical inventory types to the plugin's types and back.
 */
@Service
public class PhysicalPluginDtoHelperService {

    /**
     * This switch and toPhysicalType are inverses; a type missing from either fails with
     * FeatureNotSupportedException.
     */
    public static PluginConstants.PluginType toPluginType(PhysicalConstants.TYPE type) {
        switch (type) {
            case PHYSICAL_VOLUME:
                return Constants.TYPE.VOLUME;
            case PHYSICAL_VOLUME_SNAPSHOT:
                return Constants.TYPE.VOLUME_SNAPSHOT;
            default:
                throw new FeatureNotSupportedException("unknown type " + type);
        }
    }

    public static HasTypeId toPhysicalType(Constants.TYPE type) {
        switch (type) {
            case VOLUME:
                return PhysicalConstants.TYPE.PHYSICAL_VOLUME;
            case VOLUME_SNAPSHOT:
                return PhysicalConstants.TYPE.PHYSICAL_VOLUME_SNAPSHOT;
            default:
                throw new FeatureNotSupportedException("unknown type " + type);
        }
    }
}
