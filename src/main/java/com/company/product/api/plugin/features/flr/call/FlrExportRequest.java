package com.company.product.api.plugin.features.flr.call;

import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.repository.model.PluginFolder;
import com.company.product.api.plugin.features.itemrestore.call.util.DownloadProgressListener;
import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class FlrExportRequest extends DownloadRequest {
	private FilesystemObjectNameResolver resolver;
	private PluginFolder folder;
	private List<String> paths;
	/**
	 * Name of the archive the items are packed in on the share, when they are packed.
	 */
	private String resultingFilename;
	private DownloadProgressListener listener;
}
