package com.company.product.api.plugin.plugins.aws.transporter.model;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

public class AwsTransporterHostInfo extends TransporterHostInfo {
}
