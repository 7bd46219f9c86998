package com.company.product.api.services.util.expert.automation.action.shell.dto;

public class RunShellScriptActionDto {
}
