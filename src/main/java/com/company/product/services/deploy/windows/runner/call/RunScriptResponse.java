package com.company.product.services.deploy.windows.runner.call;

import com.company.product.services.deploy.windows.runner.dto.ExitCodeInfo;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class RunScriptResponse {
    private final ExitCodeInfo exitCodeInfo;
}
