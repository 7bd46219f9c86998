package com.company.product.api.plugin.features.tape.drive.call;

public class GetDriveInfoRequest {
}
