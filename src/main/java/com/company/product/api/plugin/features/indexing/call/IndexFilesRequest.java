package com.company.product.api.plugin.features.indexing.call;

import com.company.product.api.plugin.misc.progress.StopCheckCallback;
import com.company.product.api.plugin.features.indexing.model.FileIndexingTask;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class IndexFilesRequest {
	private TransporterHostInfo hostInfo;
	private List<FileIndexingTask> fileIndexingTasks;
	private FileIndexingProgressListener listener;
	private StopCheckCallback stopListener;
}
