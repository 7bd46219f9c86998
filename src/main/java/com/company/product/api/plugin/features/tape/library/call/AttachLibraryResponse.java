package com.company.product.api.plugin.features.tape.library.call;

public class AttachLibraryResponse extends GetLibraryInfoResponse {
}
