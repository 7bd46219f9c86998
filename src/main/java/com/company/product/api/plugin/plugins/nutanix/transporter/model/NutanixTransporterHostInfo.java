package com.company.product.api.plugin.plugins.nutanix.transporter.model;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

public class NutanixTransporterHostInfo extends TransporterHostInfo {
}
