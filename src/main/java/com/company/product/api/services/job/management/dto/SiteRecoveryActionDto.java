package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryActionDto {

    public enum ACTION_MODE {
    }

    public enum ERROR_HANDLING_MODE {
    }

    public enum TYPE {
        SEND_EMAIL
    }

    public enum WAITING_BEHAVIOR {
    }
}
