package com.company.product.api.services.aptare.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class ProtectionSourceDto {

    public enum ENV {
        VME
    }

    private String sourceId;
    private DateTime added;
    private String displayName;
    private String path;
    private String name;
    private String sourceType;
    private String type;
    private String parentId;
    private String parentName;
    private String parentType;
    private ENV environment;
}
