package com.company.product.api.plugin.features.filelevel.call;

import com.company.product.api.plugin.features.itemrestore.call.util.DownloadProgressListener;
import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import java.io.OutputStream;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class FileLevelDownloadRequest extends DownloadRequest {
	private String[] paths;
	private OutputStream stream;
	private DownloadProgressListener listener;
	private String comment;
}
