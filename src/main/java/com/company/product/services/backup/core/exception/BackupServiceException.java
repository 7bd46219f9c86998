package com.company.product.services.backup.core.exception;

import com.company.product.services.backup.core.model.RepositoryLockRefusal;
import com.company.product.services.core.service.GenericServiceException;

import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Used for possible unexpected
 * backup exception
 */
public class BackupServiceException extends GenericServiceException {
    /**
     * Defaults to false and is changed only through the chained setSilent.
     */
    boolean silent = false;
    /**
     * Operator-facing repository status text carried by the exception. {@code null} for most
     * backup errors.
     */
    private String repositoryAlertText;
    /**
     * The structured form of an exclusive-access refusal, carried alongside {@link
     * #repositoryAlertText}.
     */
    private RepositoryLockRefusal lockRefusal;

    public boolean isSilent() {
        return silent;
    }

    /**
     * Returns this so the flag can be set in the throw expression, e.g. throw new
     * BackupServiceException(msg).setSilent(true).
     */
    public BackupServiceException setSilent(boolean silent) {
        this.silent = silent;
        return this;
    }

    public String getRepositoryAlertText() {
        return repositoryAlertText;
    }

    public BackupServiceException setRepositoryAlertText(String repositoryAlertText) {
        this.repositoryAlertText = repositoryAlertText;
        return this;
    }

    public RepositoryLockRefusal getLockRefusal() {
        return lockRefusal;
    }

    public BackupServiceException setLockRefusal(RepositoryLockRefusal lockRefusal) {
        this.lockRefusal = lockRefusal;
        return this;
    }

    public BackupServiceException() {
        super();
    }

    public BackupServiceException(String message) {
        super(message);
    }

    public BackupServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public BackupServiceException(Throwable cause) {
        super(cause);
    }

    /**
     * Walks {@code throwable}'s cause chain from the root cause outwards and returns the first
     * non-null {@link #repositoryAlertText} found, or {@code null} if no exception in the chain
     * carries one.
     */
    public static String findRepositoryAlertText(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        // The list starts with throwable itself and ends with the root cause. Iterating backwards
        // makes the innermost carrier win over outer wrappers.
        List<Throwable> chain = ExceptionUtils.getThrowableList(throwable);
        for (int i = chain.size() - 1; i >= 0; i--) {
            Throwable t = chain.get(i);
            // Exceptions with a null text are passed over, so an outer wrapper without text never
            // hides an inner one that has it.
            if (t instanceof BackupServiceException && ((BackupServiceException) t).getRepositoryAlertText() != null) {
                return ((BackupServiceException) t).getRepositoryAlertText();
            }
        }
        return null;
    }

    /**
     * Walks {@code throwable}'s cause chain from the root cause outwards and returns the first
     * non-null {@link #lockRefusal} found, or {@code null} (see {@link #findRepositoryAlertText}).
     */
    public static RepositoryLockRefusal findLockRefusal(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        // Looked up independently of the alert text, so the two values can come from different
        // exceptions in the chain.
        List<Throwable> chain = ExceptionUtils.getThrowableList(throwable);
        for (int i = chain.size() - 1; i >= 0; i--) {
            Throwable t = chain.get(i);
            if (t instanceof BackupServiceException && ((BackupServiceException) t).getLockRefusal() != null) {
                return ((BackupServiceException) t).getLockRefusal();
            }
        }
        return null;
    }
}
