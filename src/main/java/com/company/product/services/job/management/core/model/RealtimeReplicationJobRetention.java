package com.company.product.services.job.management.core.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RealtimeReplicationJobRetention {

    public enum JOURNAL_HISTORY_TYPE {
        
    }

    public enum JOURNAL_LIMIT_TYPE {
        
    }

    public enum JOURNAL_MODE {
        
    }

    public enum JOURNAL_SIZE_TYPE {
        
    }

    public enum RECOVERY_POINT_OBJECTIVE_TYPE {
        
    }

    private Integer recoveryPointObjective;
}
