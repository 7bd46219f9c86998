package com.company.product.api.plugin.features.indexing.call;

import com.company.product.api.plugin.features.indexing.model.FileIndexingObject;

import java.util.List;

/**
 * Receives the index of the files of the volumes as the agent collects it, pack by pack, and the
 * end of the indexing.
 */
public interface FileIndexingProgressListener {

	/**
	 * A pack of the files and folders found on the volume of the disk UUID (the UUID of the
	 * indexing task).
	 */
	void consumeDiskIndex(String diskUuid, List<FileIndexingObject> objects);

	/**
	 * One request took the time (milliseconds) and brought the number of objects.
	 */
	void reportProgress(long time, int countObjects);

	/**
	 * Every volume has been indexed.
	 */
	void complete();

	/**
	 * The indexing failed for the reason.
	 */
	void fail(String reason);
}
