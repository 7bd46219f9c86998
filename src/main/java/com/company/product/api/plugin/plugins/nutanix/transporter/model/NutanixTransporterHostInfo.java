package com.company.product.api.plugin.plugins.nutanix.transporter.model;

public class NutanixTransporterHostInfo {
}
