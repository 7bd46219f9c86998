package com.company.product.api.plugin.plugins.vme.transporter.model;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

public class VmeTransporterHostInfo extends TransporterHostInfo {
}
