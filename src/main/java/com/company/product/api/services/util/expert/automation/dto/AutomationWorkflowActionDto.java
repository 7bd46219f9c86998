package com.company.product.api.services.util.expert.automation.dto;

public class AutomationWorkflowActionDto {
}
