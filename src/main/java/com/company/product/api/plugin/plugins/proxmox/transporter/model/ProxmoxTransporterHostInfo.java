package com.company.product.api.plugin.plugins.proxmox.transporter.model;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

public class ProxmoxTransporterHostInfo extends TransporterHostInfo {
}
