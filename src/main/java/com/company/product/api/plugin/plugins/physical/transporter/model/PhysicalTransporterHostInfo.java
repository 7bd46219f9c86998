package com.company.product.api.plugin.plugins.physical.transporter.model;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

public class PhysicalTransporterHostInfo extends TransporterHostInfo {
}
