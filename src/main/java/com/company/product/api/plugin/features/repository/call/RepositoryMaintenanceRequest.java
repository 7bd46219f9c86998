package com.company.product.api.plugin.features.repository.call;

import java.util.Map;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.ProgressListener;

/**
 * Maintenance of a whole repository, started anew or resumed.
 */
public interface RepositoryMaintenanceRequest {

	/**
	 * Receives the check states of the savepoints, one backup object at a time.
	 */
	interface MaintenanceListener {

		enum STATE {
			VERIFIED, CORRUPTED
		}

		/**
		 * The states of the savepoints of one backup object; state[i] belongs to spUuid[i] and may
		 * be null when the savepoint was not checked.
		 */
		void report(String boUuid, String[] spUuid, STATE[] state);

		/**
		 * The savepoints that the reports named but the product does not know, by backup object.
		 */
		Map getNotFoundSavepoints();
	}

	PluginBackupRepository getBackupRepository();

	MaintenanceListener getMaintenanceListener();

	ProgressListener getProgressListener();

	boolean isStopped();
}
