package com.company.product.api.plugin.plugins.vcloud.transporter.model;

public class VcloudTransporterHostInfo {
}
