/*
 * Keeps SupportBundle records in the database through GenericResolver: the write methods change
 * one field group and the reads select bundles by state, target or id order. Each write reattaches
 * the given bundle, changes the instance returned by reattach and saves it in a transaction that
 * rolls back on any Throwable. Every method wraps its failures in SupportBundleServiceException.
 * The reads run in read-only transactions, and the in-progress query runs in a new transaction of
 * its own.
 */
package com.company.product.services.support.bundle;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.support.bundle.model.SupportBundle.DISMISS_STATE;
import com.company.product.services.support.bundle.model.SupportBundle.STATE;
import com.company.product.services.support.bundle.model.SupportBundle.TARGET;
import com.company.product.services.support.bundle.model.SupportBundleError;
import com.company.product.services.support.bundle.model.SupportBundleError.TYPE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SupportBundleService {

	/**
	 * Does all lookups, reattaching and saving for support bundles.
	 */
	@Autowired
	private GenericResolver gr;

	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public void updateState(SupportBundle sb, STATE state) throws SupportBundleServiceException {
		try {
			// Changes go to the instance returned by reattach, not to the caller's object, so the
			// caller's copy is not updated here.
			sb = gr.reattach(sb);
			sb.setState(state);
			gr.save(sb);
		}
		catch (Throwable t) {
			throw new SupportBundleServiceException(t);
		}
	}

	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public void updateDismissState(SupportBundle sb, DISMISS_STATE state) throws SupportBundleServiceException {
		try {
			sb = gr.reattach(sb);
			sb.setDismissState(state);
			gr.save(sb);
		}
		catch (Throwable t) {
			throw new SupportBundleServiceException(t);
		}
	}

	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public void updateTargetFile(SupportBundle sb, String name, long length) throws SupportBundleServiceException {
		try {
			sb = gr.reattach(sb);
			// Storing the target file's name and size also moves the bundle to READY in the same
			// save.
			sb.setFilename(name)
				.setState(STATE.READY)
				.setSize(length);
			gr.save(sb);
		}
		catch (Throwable t) {
			throw new SupportBundleServiceException(t);
		}
	}

	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public void resetErrors(SupportBundle sb) throws SupportBundleServiceException {
		try {
			sb = gr.reattach(sb);
			// A bundle with no error list is left alone and not saved.
			if (sb.getErrors() != null) {
				sb.getErrors().clear();
				gr.save(sb);
			}
		}
		catch (Throwable t) {
			throw new SupportBundleServiceException(t);
		}
	}

	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public void addError(SupportBundle sb, TYPE type, @N String text) throws SupportBundleServiceException {
		try {
			sb = gr.reattach(sb);
			if (sb.getErrors() == null) {
				// Creates the list on first use, so addError works on a bundle that never had
				// errors.
				sb.setErrors(new ArrayList<>(1));
			}
			SupportBundleError error = new SupportBundleError()
				.setType(type)
				.setText(text);
			sb.getErrors().add(error);
			gr.save(sb);
		}
		catch (Throwable t) {
			throw new SupportBundleServiceException(t);
		}
	}

	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public void setDisconnectedRemoteTenantUuids(SupportBundle sb, Collection<String> uuids) throws SupportBundleServiceException {
		try {
			// Null or empty input is stored as null; otherwise the UUIDs are joined with commas,
			// for example [a, b] becomes "a,b".
			String joined = uuids == null || uuids.isEmpty() ? null : String.join(",", uuids);
			// The value is set on both the caller's object and the reattached instance, so the
			// caller's copy matches what is saved.
			sb.setDisconnectedRemoteTenantUuids(joined);
			SupportBundle managed = gr.reattach(sb);
			managed.setDisconnectedRemoteTenantUuids(joined);
			gr.save(managed);
		}
		catch (Throwable t) {
			throw new SupportBundleServiceException(t);
		}
	}

	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public void addErrors(SupportBundle sb, List<SupportBundleError> errors) throws SupportBundleServiceException {
		try {
			// An empty list returns before reattaching, so nothing is saved.
			if (errors.isEmpty()) {
				return;
			}
			sb = gr.reattach(sb);
			if (sb.getErrors() == null) {
				// When the bundle has no list yet, the given list object itself becomes its error
				// list.
				sb.setErrors(errors);
			}
			else {
				sb.getErrors().addAll(errors);
			}
			gr.save(sb);
		}
		catch (Throwable t) {
			throw new SupportBundleServiceException(t);
		}
	}

	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public void markSent(SupportBundle sb) throws SupportBundleServiceException {
		try {
			sb = gr.reattach(sb);
			sb.setSent(true);
			gr.save(sb);
		}
		catch (Throwable t) {
			throw new SupportBundleServiceException(t);
		}
	}

	@Transactional(readOnly = true, rollbackFor = Throwable.class)
	public Collection<SupportBundle> getAllQueued() throws SupportBundleServiceException {
		try {
			// Selects bundles whose state is QUEUED, with no ordering restriction.
			return gr.getMultipleByAttribute(SupportBundle.class, null, "state", STATE.QUEUED);
		}
		catch (Throwable t) {
			throw new SupportBundleServiceException(t);
		}
	}


	@Transactional(readOnly = true, rollbackFor = Throwable.class)
	public Collection<SupportBundle> getAll(TARGET target) throws SupportBundleServiceException {
		try {
			return gr.getMultipleByAttribute(SupportBundle.class, null, "target", target);
		}
		catch (Throwable t) {
			throw new SupportBundleServiceException(t);
		}
	}

	@Transactional(readOnly = true, rollbackFor = Throwable.class)
	public List<SupportBundle> getAllSortedById() throws SupportBundleServiceException {
		try {
			// Orders by id descending, so the newest bundle comes first.
			return gr.getMultipleByAttribute(SupportBundle.class, Restriction.desc("id"));
		}
		catch (Throwable t) {
			throw new SupportBundleServiceException(t);
		}
	}

	@Transactional(readOnly = true, rollbackFor = Throwable.class)
	public SupportBundle getLastSupportBundle() throws SupportBundleServiceException {
		try {
			List<TARGET> targetsToGet = Arrays.asList(TARGET.NONE, TARGET.AUTO);
			// Picks the bundle with the highest id among those whose target is in the NONE and
			// AUTO list.
			return gr.getSingleByAttribute(SupportBundle.class, Restriction.desc("id")
					, "target", targetsToGet);
		}
		catch (Throwable t) {
			throw new SupportBundleServiceException(t);
		}
	}

	@Transactional(readOnly = true, rollbackFor = Throwable.class)
	public SupportBundle getSecondToLastSupportBundle() throws SupportBundleServiceException {
		try {
			List<TARGET> targetsToGet = Arrays.asList(TARGET.NONE, TARGET.AUTO);
			// Fetches at most the two highest-id bundles with target NONE or AUTO.
			List<SupportBundle> lastTwoSb = gr.getMultipleByAttribute(SupportBundle.class, Restriction.desc("id").max(2)
					, "target", targetsToGet);
			// Returns the older of the two only if both exist and their filenames differ; with one
			// bundle, or two with the same filename, the result is null.
			if (lastTwoSb.size() == 2 && !lastTwoSb.get(0).getFilename().equals(lastTwoSb.get(1).getFilename())) {
				return lastTwoSb.get(1);
			} else {
				return null;
			}
		}
		catch (Throwable t) {
			throw new SupportBundleServiceException(t);
		}
	}

	/**
	 * REQUIRES_NEW runs this query in its own transaction, apart from any transaction the caller
	 * has open.
	 */
	@Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
	public List<SupportBundle> getAllInProgressSupportBundles() throws SupportBundleServiceException {
		try {
			// In progress means RUNNING, SENDING or CANCELLING.
			Object[] statesToGet = new Object[] { SupportBundle.STATE.RUNNING, SupportBundle.STATE.SENDING, SupportBundle.STATE.CANCELLING };
			return gr.getMultipleByAttribute(SupportBundle.class, null, "state", statesToGet);
		}
		catch (Throwable t) {
			throw new SupportBundleServiceException(t);
		}
	}
}
