/*
 * Builds a Kaspersky scan command that changes into the executable's folder and runs it by file
 * name, and collects infected paths from log lines not ending in ok. The executable path is split
 * at its last backslash, and %version% in the folder part becomes a * wildcard.
 */
package com.company.product.services.ransomware.scanserver.core.integration.windows.kaspersky;

import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.ransomware.scanserver.core.integration.windows.DefaultWindowsAntivirusScanIntegration;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

@Service
public class KasperskyScanIntegration extends DefaultWindowsAntivirusScanIntegration {

	private static final String PATTERN_GET_INFECTED_FILES_KASPERSKY = "([A-Z]:\\\\[^\\t]+)";

	@Override
    public StringBuilder buildScanCommand(HostInfo hostInfo, String executableFilePath, String commandLineParameters, List<String> disks){
        StringBuilder command = new StringBuilder();

        StringBuilder scanPaths = getScanPaths(disks);
        // The path must contain a backslash, otherwise lastIndexOf returns -1 and substring(0, -1)
        // throws. For C:\Kav\%version%\avp.com, exePath becomes C:\Kav\* and exeFile becomes
        // avp.com.
        int lastSlashIndex = executableFilePath.lastIndexOf("\\");
        String exePath = executableFilePath.substring(0, lastSlashIndex);
        String exeFile = executableFilePath.substring(lastSlashIndex + 1);

        exePath = exePath.replace("%version%", "*");

        commandLineParameters = commandLineParameters.replace("%path%", scanPaths);

        command.append(" cd ");
        command.append("\"" + exePath + "\" ");
        command.append(" && ");
        command.append(exeFile);
        command.append(" " + commandLineParameters + " ");
        
        return command;
    }	
		
	@Override
	public Set<String> getInfectedFiles(String[] logs) {
		Set<String> infectedFiles = new LinkedHashSet<>();
    	
        Arrays.stream(logs).forEach(log -> {        	        	
            // The suffix check is exact and case-sensitive, so lines ending in OK are still
            // searched.
            if(!log.endsWith("ok") ) {                 	
            	Pattern pattern = Pattern.compile(PATTERN_GET_INFECTED_FILES_KASPERSKY);
                Matcher matcher = pattern.matcher(log);
                
                if(matcher.find()) {
                		// The drive letter must be upper case and the match stops at the first
                		// tab, so C:\a\b.exe followed by a tab and detected yields C:\a\b.exe.
                		String path = matcher.group(1).trim();
                		infectedFiles.add(path);                		
                }
            }
        });
        
        return infectedFiles;
	}

}
