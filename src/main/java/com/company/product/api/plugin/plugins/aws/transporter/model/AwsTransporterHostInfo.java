package com.company.product.api.plugin.plugins.aws.transporter.model;

public class AwsTransporterHostInfo {
}
