package com.company.product.services.transporter.discovery.call;

import com.company.product.api.plugin.features.indexing.call.FileIndexingProgressListener;
import com.company.product.api.plugin.features.indexing.model.FileIndexingTask;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.services.core.progress.StopListener;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Runs file indexing tasks on a transporter, reporting to the listener until stopped.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ExecuteFileIndexingCommandRequest {
    private TransporterHostInfo transporterHostInfo;
    private List<FileIndexingTask> fileIndexingTasks;
    private FileIndexingProgressListener listener;
    private StopListener stopListener;
}
