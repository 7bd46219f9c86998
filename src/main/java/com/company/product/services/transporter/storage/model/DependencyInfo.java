package com.company.product.services.transporter.storage.model;

public class DependencyInfo {
}
