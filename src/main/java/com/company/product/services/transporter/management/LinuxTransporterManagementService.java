package com.company.product.services.transporter.management;

public class LinuxTransporterManagementService {
}
