package com.company.product.api.plugin.plugins.vme.transporter.model;

public class VmeTransporterHostInfo {
}
