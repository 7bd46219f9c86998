package com.company.product.services.core.session;

import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;

import java.util.List;

/**
 * Opens the recovery session of a session context.
 *
 * @param <T> the session context type
 * @param <S> the backup session type
 */
public interface SessionOpenService<T extends AbstractSessionContext<T, S>, S extends Session> {

	void openSession(T sessionContext, ItemRecoveryOperation operation, ItemProgressListener progressListener, Boolean considerAppScan,
			FlrConstants.APP_TYPE applicationType, List<String> originalDriveUuids) throws ItemRecoveryServiceException;
}
