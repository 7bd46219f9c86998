package com.company.product.api.plugin.plugins.vcloud.transporter.model;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

public class VcloudTransporterHostInfo extends TransporterHostInfo {
}
