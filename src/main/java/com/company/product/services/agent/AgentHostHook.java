package com.company.product.services.agent;

import com.company.product.services.core.progress.StopListener;

import java.util.List;

/**
 * Hook to run host-specific logic around agent install/uninstall.
 *
 * <p>Methods are default — implementations may override either or both phases.
 */
public interface AgentHostHook {

    /**
     * Run before the agent is installed on a host.
     *
     * @param host          the host being prepared
     * @param agentPresent  whether the agent was already detected on the host
     * @param stopListener  stop listener for long-running operations
     * @return {@code true} when the calling installer should skip its own cleanup; the default
     *         returns {@code false}.
     * @throws AgentServiceException for preparation failures that should abort the install.
     */
    default boolean beforeInstall(String host, boolean agentPresent, StopListener stopListener) throws AgentServiceException {
        // Returning false keeps the installer's own cleanup.
        return false;
    }

    /**
     * Extra shell commands to run at the beginning of the agent uninstall. Default is empty.
     */
    default List<String> beforeUninstallCommands() {
        // List.of() is immutable, so callers must copy it before adding commands.
        return List.of();
    }
}
