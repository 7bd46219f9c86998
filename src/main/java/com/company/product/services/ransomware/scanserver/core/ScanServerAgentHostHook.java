/*
 * Spring hook that adds scan-server steps to agent installation and removal. Before an install it
 * delegates to ScanServerService.evictIdleAgents with the host, whether an agent is already
 * present and the stop listener, and returns that boolean unchanged. Before an uninstall it
 * supplies a single shell command to run on the host.
 */
package com.company.product.services.ransomware.scanserver.core;

import com.company.product.services.agent.AgentHostHook;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.core.progress.StopListener;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScanServerAgentHostHook implements AgentHostHook {
    @Autowired
    private ScanServerService scanServerService;

    @Override
    public boolean beforeInstall(String host, boolean agentPresent, StopListener stopListener) throws AgentServiceException {
        return scanServerService.evictIdleAgents(host, agentPresent, stopListener);
    }

    // Restarts the active clamd services when clamd holds a file under a scan mount and no clamdscan is running.
    @Override
    public List<String> beforeUninstallCommands() {
        // Each `|| :` lets the loop continue when one unit fails to stop or start, and --no-block
        // returns without waiting for the unit to finish starting.
        return List.of("if for p in $(pgrep -x clamd); do ls -l /proc/$p/fd 2>/dev/null || :; done | grep -F '/opt/examplevendor/agent/bh-mount/' >/dev/null && ! pgrep -x clamdscan >/dev/null; then for u in $(systemctl list-units --type=service --state=active --no-legend 'clamd*' 'clamav-daemon*' 2>/dev/null | awk '{print $1}'); do systemctl stop $u || :; systemctl start --no-block $u || :; done; echo \"Restarted clamd: it held a file of a scan mount.\"; fi");
    }
}
