package com.company.product.api.services.configuration.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ProductVersionResponseDto {

    private String productName;
    private String version;
    private String shortVersion;
    private String build;
    private String copyright;
    private String websiteUrl;
    private String salesEmail;
    private String supportEmail;
    private String productSupportPackageUploadUrl;
    private String company;
    private String updateCheckUrl;
    private String helpCenterUrl;
    private String knowledgeBaseUrl;
    private String supportChatUrl;
}
