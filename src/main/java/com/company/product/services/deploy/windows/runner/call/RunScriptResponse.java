package com.company.product.services.deploy.windows.runner.call;

public class RunScriptResponse {
}
