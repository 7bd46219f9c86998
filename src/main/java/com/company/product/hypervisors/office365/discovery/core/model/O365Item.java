package com.company.product.hypervisors.office365.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.hypervisor.interfaces.SourceItem;

/**
 * An item discovered in an Office 365 tenant (mailbox, OneDrive, SharePoint site, team) that jobs
 * can protect and events can name. Its uuid is its guid in the tenant.
 */
public interface O365Item extends SourceItem {

    String getGuid();

    @Override
    default String getUuid() {
        return getGuid();
    }

    @Override
    default CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.OFFICE365;
    }
}
