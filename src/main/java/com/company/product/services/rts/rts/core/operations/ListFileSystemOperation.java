package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.flr.model.FlrFolder;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.call.ListPathRequest;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.file.recovery.FileRecoveryService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.ListItemsResult;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.utils.Utils;

import java.util.List;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Lists the folders of the file system of the host that the recovery agent session of a virtual
 * mount session runs on, so that a custom recovery location can be picked. The listing runs at
 * once, through a script on the host, and its result is kept with the returned operation of the
 * virtual mount session.
 */
@Component
public class ListFileSystemOperation extends AbstractItemRecoveryOperation<VirtualMountSessionContext, FlrSession> {

    @Autowired
    private ObjectFactory<FileRecoveryService> fileRecoveryServiceFactory;

    public String run(final ListPathRequest request) throws RtsItemRecoveryServiceException {
        final VirtualMountSessionContext context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE", request.getUuid());
        if (context == null) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.session.state", request.getUuid()));
        }
        final String path = request.getPath() == null ? "" : request.getPath();
        final ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
        synchronized (context.getLOCK()) {
            context.getOperations().put(operation.getId(), operation);
            operation.setStarted();
        }
        try {
            final ListItemsResult listItemsResult = fileRecoveryServiceFactory.getObject().listFilesystem(context.getAgentSessionContext(), path);
            final List<String> names = listItemsResult.getItems();
            final RestorableItem[] items = new RestorableItem[names.size()];
            for (int i = 0; i < names.size(); i++) {
                items[i] = new FlrFolder(names.get(i), 0L, 0L, new FlrFile[0]);
            }
            final FlrSessionListResult result = new FlrSessionListResult(items, path, false, false,
                    listItemsResult.getError() == null ? FlrConstants.LIST_RESULT.OK : FlrConstants.LIST_RESULT.GENERIC_ERROR,
                    request.getStart(), request.getLimit(), items.length);
            synchronized (context.getLOCK()) {
                operation.setResult(result).setSucceeded();
            }
        } catch (final Throwable t) {
            alerter.error(t);
            synchronized (context.getLOCK()) {
                operation.setFailed().setReason(Utils.getDescription(t));
            }
        }
        return operation.getId();
    }
}
