package com.company.product.services.transporter.storage.call;

public class GetPackageResponse {
}
