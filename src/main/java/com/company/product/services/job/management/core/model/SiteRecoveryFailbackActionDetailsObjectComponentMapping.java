package com.company.product.services.job.management.core.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A component mapping that a failback action sets up for an action object: the source component and
 * where it goes back to. The action object keeps it as one of its own component mappings.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryFailbackActionDetailsObjectComponentMapping {

    private String sourceVid;

    private String targetVid;

    private String targetCurrentVid;

    private ComponentMapping.MAPPING_TYPE type;

    private ComponentMapping.MAPPING_TYPE typeCurrent;

    /**
     * The same mapping as a component mapping of a job object.
     */
    public JobObjectComponentMapping toJobObjectComponentMapping() {
        JobObjectComponentMapping mapping = new JobObjectComponentMapping();
        mapping.setSourceVid(sourceVid)
                .setTargetVid(targetVid)
                .setTargetCurrentVid(targetCurrentVid)
                .setType(type)
                .setTypeCurrent(typeCurrent);
        return mapping;
    }
}
