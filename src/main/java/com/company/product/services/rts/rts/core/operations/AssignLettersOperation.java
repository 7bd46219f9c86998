package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.services.agent.AgentService;
import com.company.product.services.rts.rts.core.call.AssignLettersRequest;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.util.ExecuteScriptResponse;
import com.company.product.services.util.logging.Alerter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Gives a free drive letter to each volume that a disk mount brought onto the Windows host of a
 * recovery agent session and that has none, by running PowerShell through the agent. The output of
 * the run is the protocol of the response; a volume for which no letter is left is reported in it
 * with the line {@value #NO_FREE_LETTER_LOG}.
 */
@Component
public class AssignLettersOperation {

    static final String NO_FREE_LETTER_LOG = "Cannot detect a new unused drive letter";

    @Autowired
    @Qualifier("AlerterFlr")
    private Alerter alerter;

    @Autowired
    @Qualifier("WindowsAgentService")
    private AgentService windowsAgentService;

    /**
     * Null when there is nothing to assign: no volume, or a host that is not Windows.
     */
    public ExecuteScriptResponse run(final AssignLettersRequest request) throws Exception {
        final AgentSessionContext context = request.getContext();
        final List<String> volumes = request.getVolumes();
        if (volumes == null || volumes.isEmpty() || context == null || !context.isWindows()) {
            return null;
        }
        final String command = "powershell.exe -NoProfile -NonInteractive -ExecutionPolicy Bypass -Command \"" + createScript(volumes) + "\"";
        alerter.info("Assigning drive letters to {} mounted volume(s) of session {}", volumes.size(), context.getUuid());
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final ExecuteCommandResponse commandResponse = windowsAgentService.runCommand(context.getHostInfo(), command, output, () -> false);
        final String protocol = output.toString(StandardCharsets.UTF_8);
        alerter.info("Drive letter assignment of session {} ended: {}", context.getUuid(), protocol);
        return new ExecuteScriptResponse(protocol, "", commandResponse);
    }

    /**
     * For each volume path: the partition reached by it gets the first letter from D to Z that no
     * file system drive uses, unless it has a letter already.
     */
    static String createScript(final List<String> volumes) {
        final StringBuilder script = new StringBuilder();
        for (final String volume : volumes) {
            final String path = volume.replace("'", "''");
            script.append("$p = Get-Partition | Where-Object { $_.AccessPaths -contains '").append(path).append("' };")
                    .append(" if ($p -and -not $p.DriveLetter) {")
                    .append(" $used = (Get-PSDrive -PSProvider FileSystem).Name;")
                    .append(" $free = [char[]](68..90) | Where-Object { $used -notcontains [string]$_ } | Select-Object -First 1;")
                    .append(" if ($free) { $p | Set-Partition -NewDriveLetter $free; Write-Output ('").append(path).append(" -> ' + $free) }")
                    .append(" else { Write-Output '").append(NO_FREE_LETTER_LOG).append(" for ").append(path).append("' } };");
        }
        return script.toString().replace("\"", "\\\"");
    }
}
