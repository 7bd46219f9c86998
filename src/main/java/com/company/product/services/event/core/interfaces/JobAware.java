package com.company.product.services.event.core.interfaces;

import com.company.product.services.event.core.dto.EventJobInfo;

/**
 * An event about a job; its job info is saved with the event.
 */
public interface JobAware {

    EventJobInfo getJobInfo();

    void setJobInfo(EventJobInfo info);
}
