package com.company.product.api.services.datasecurity.alert;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.datasecurity.alert.dto.AlertTemplateDto;
import com.company.product.api.services.datasecurity.alert.dto.AlertTemplateStateRequestDto;
import com.company.product.api.services.datasecurity.alert.dto.AlertTemplateSummaryDto;
import com.company.product.api.services.datasecurity.alert.dto.AlertTemplatesRequestDto;
import com.company.product.api.services.inventory.InventoryManagementException;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.ui.api.filter.ListResponse;

/**
 * Remote API of alert templates.
 */
public interface AlertTemplateManagement {

    ListResponse<AlertTemplateDto> listAlertTemplates(AlertTemplatesRequestDto requestDto) throws AlertTemplateManagementException;

    AlertTemplateSummaryDto getAlertTemplateSummary(ApiConstants.HvType hvType) throws AlertTemplateManagementException;

    AlertTemplateDto getAlertTemplate(String vid, ApiConstants.HvType hvType) throws AlertTemplateManagementException;

    void saveAlertTemplate(AlertTemplateDto dto) throws AlertTemplateManagementException;

    void updateAlertTemplateState(AlertTemplateStateRequestDto requestDto) throws AlertTemplateManagementException;

    void deleteAlertTemplate(String[] vids, ApiConstants.HvType hvType) throws AlertTemplateManagementException;

    ListResponse<InventoryNode> getAlertTemplateNodes(boolean fillInExtendedInfo, String... vidList) throws InventoryManagementException;
}
