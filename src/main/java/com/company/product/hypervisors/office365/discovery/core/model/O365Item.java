package com.company.product.hypervisors.office365.discovery.core.model;

import com.company.product.services.core.model.Identifiable;

/**
 * An item discovered in an Office 365 tenant (mailbox, OneDrive, SharePoint site, team) that jobs
 * can protect and events can name.
 */
public interface O365Item extends Identifiable {
}
