/*
 * Turns a list of drive letters into a Windows scan command: the quoted executable followed by the
 * caller's parameter template with %path% filled in. Subclasses reuse getScanPaths and override
 * how scan output is parsed.
 */
package com.company.product.services.ransomware.scanserver.core.integration.windows;

import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.ransomware.scanserver.core.ScanServerServiceException;
import com.company.product.services.ransomware.scanserver.core.integration.AntivirusScanIntegration;

import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class DefaultWindowsAntivirusScanIntegration implements AntivirusScanIntegration {
    
	@Override
    public StringBuilder buildScanCommand(HostInfo hostInfo, String executableFilePath, String commandLineParameters, List<String> disks) throws ScanServerServiceException {
        StringBuilder scanPaths = getScanPaths(disks);
        StringBuilder command = new StringBuilder();

        // Replace %path% with the dynamically built paths
        commandLineParameters = commandLineParameters.replace("%path%", scanPaths);

        // Build the full command
        command.append(" \"" + executableFilePath + "\" ");
        command.append(commandLineParameters);
        
        return command;
    }

    @Override
    public Set<String> getInfectedFiles(String[] logs) {
        return null;
    }	
    
    
    protected StringBuilder getScanPaths(List<String> disks) {
        StringBuilder scanPaths = new StringBuilder();

       
        for (String driveLetter : disks) {
            
            // Each letter becomes " X:\ ", so disks C and D give " C:\  D:\ ". The letters are
            // used as given, with no check of length or case.
            scanPaths.append(" ");
            scanPaths.append(driveLetter);
            scanPaths.append(":\\ ");
        }

        return scanPaths;
    }
}
