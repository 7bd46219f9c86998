package com.company.product.api.plugin.features.flr.call;

import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;

public class FlrExportRequest extends DownloadRequest {
}
