package com.company.product.services.tape.device.library.core.operation;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.CreateTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.UpdateTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.utils.DatetimeUtils;

import static com.company.product.services.util.logging.Options.prefixedBy;

import org.springframework.stereotype.Component;

/**
 * Adds a tape library, applies the edits made to one, and undoes an add that failed.
 */
@Component
public class ManageTapeLibraryOperation extends AbstractTapeLibraryOperation {

	/**
	 * Saves the new library with its creation pending, attaches it and discovers its cartridges.
	 * A failure leaves the library with an alert; the caller rolls it back.
	 */
	public TapeLibrary create(CreateTapeLibraryRequest request) throws TapeLibraryServiceException {
		TapeLibrary library = request.getTapeLibrary();
		library.setStateInfo(StateInfo.createAfterInitialCreationState());
		library.setAdded(DatetimeUtils.getCurrentDatetime()).setUpdated(DatetimeUtils.getCurrentDatetime());
		library.applyEditChanges();
		library = gr.save(library);
		alerter.l7info(prefixedBy(library), "services.tape.library.create.starts", library.toShortString());
		try {
			ProgressListener progressListener = request.getProgressListener() != null ? request.getProgressListener()
					: getProgressListener();
			addTapeLibrary(library, progressListener);
			return tapeLibraryService.updateAfterAttachSuccessfully(library);
		} catch (Throwable t) {
			ErrorInfoResponse errorInfo = getErrorInfo(t, request.getJob(), library, null, null, null, ErrorInfoRequest.ACTION.CREATE);
			createAlert(library, StateInfo.CHANGE_STATUS.CREATE_PENDING, errorInfo.getAlert());
			throw new TapeLibraryServiceException(errorInfo.getAlert(), t);
		}
	}

	/**
	 * Applies the edited settings. Changes of device, path or transporter attach the library
	 * again with the new settings; other changes are only stored.
	 */
	public TapeLibrary update(UpdateTapeLibraryRequest request) throws TapeLibraryServiceException {
		TapeLibrary library = gr.reattach(request.getTapeLibrary());
		library.setUpdated(DatetimeUtils.getCurrentDatetime());
		if (!tapeLibraryService.areCriticalChanges(library)) {
			library.applyEditChanges();
			return gr.save(library);
		}
		library.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
		library = gr.save(library);
		try {
			ProgressListener progressListener = request.getProgressListener() != null ? request.getProgressListener()
					: getProgressListener();
			attachTapeLibrary(library, progressListener, true);
			return tapeLibraryService.updateAfterAttachSuccessfully(library);
		} catch (Throwable t) {
			ErrorInfoResponse errorInfo = getErrorInfo(t, request.getJob(), library, null, null, null, ErrorInfoRequest.ACTION.ATTACH);
			createAlert(library, StateInfo.CHANGE_STATUS.CHANGE_PENDING, errorInfo.getAlert());
			throw new TapeLibraryServiceException(errorInfo.getAlert(), t);
		}
	}

	/**
	 * Removes a library whose adding failed, with what was discovered for it.
	 */
	public void rollback(TapeLibrary library) throws TapeLibraryServiceException {
		alerter.l7info(prefixedBy(library), "services.tape.library.create.rollback", library.toShortString());
		tapeLibraryPluginService.removeService(library.getId());
		tapeLibraryService.remove(library);
	}
}
