package com.company.product.services.tape.cartridge.core;

import com.company.product.services.i18n.Lang;
import com.company.product.services.savepoint.core.model.Savepoint;

/**
 * Raised when a savepoint's tape part chain is incomplete; the message carries the savepoint UUID
 * and its tape cartridge names.
 */
public class TapePartChainIncompleteException extends TapeCartridgeServiceException
{
    /**
     * Maximum number of causes to traverse when looking for this exception in a cause chain.
     */
    private static final int MAX_CAUSE_DEPTH = 32;

    /**
     * Constructor accepting the savepoint whose tape part chain is incomplete.
     *
     * @param savepoint
     */
    public TapePartChainIncompleteException(Savepoint savepoint) {
        super(Lang.get("services.tape.job.sp.tape.parts.incomplete.reason", savepoint.getUuid(),
                savepoint.getTapeCartridgeNames()));
    }

    /**
     * Locates a {@link TapePartChainIncompleteException} within a cause chain, if
     * present. The depth of traversal is limited ({@link #MAX_CAUSE_DEPTH}), so that
     * cyclic or very long chains cannot continue iteration forever.
     *
     * @param throwable
     * @return the exception, or null if not present
     */
    public static TapePartChainIncompleteException findInCauseChain(final Throwable throwable)
    {
        Throwable t = throwable;
        // The given throwable counts as depth 0, so at most 32 links are checked; a match further
        // down returns null.
        for (int depth = 0; ((t != null) && (depth < MAX_CAUSE_DEPTH)); ++depth) {
            if (t instanceof TapePartChainIncompleteException) {
                return (TapePartChainIncompleteException) t;
            }
            t = t.getCause();
        }
        // Also reached for null input.
        return null;
    }
}
