package com.company.product.api.services.job.summary.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GroupInfoDto {

    public enum ROOT_GROUP {
    }

    public enum STATUS {
        GRAY, GREEN, RED, YELLOW
    }
}
