/*
 * Builds the ESET scan command the same way as the Windows default and reads infected paths from
 * log lines that hold two key="value" pairs. A path is kept only when the second value is
 * non-blank, and the set keeps each path once, in first-seen order.
 */
package com.company.product.services.ransomware.scanserver.core.integration.windows.eset;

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
public class EsetScanIntegration extends DefaultWindowsAntivirusScanIntegration {

	/**
	 * Group 1 may contain backslash-escaped quotes, so a value like a \"quoted\" name stays whole.
	 * Group 2 is any run of non-quote characters and may be empty.
	 */
	private static final String PATTERN_GET_INFECTED_FILES_ESET = "\\p{L}+=\"((?:\\\\\"|[^\"])+)\",\\s*\\p{L}+=\"([^\"]*)\"";
		
	@Override
	public StringBuilder buildScanCommand(HostInfo hostInfo, String executableFilePath, String commandLineParameters, List<String> disks) {
		 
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
		Set<String> infectedFiles = new LinkedHashSet<>();
    	
        Arrays.stream(logs).forEach(log -> {        	        	
        	Pattern pattern = Pattern.compile(PATTERN_GET_INFECTED_FILES_ESET);
        	Matcher matcher = pattern.matcher(log);

            // Only the first match in a line counts: name="C:\x.exe", threat="Win32/Test" adds
            // C:\x.exe, while threat="" adds nothing.
            if (matcher.find()) {
                String secondValue = matcher.group(2);
                if (!secondValue.isBlank()) {
                    String firstValue = matcher.group(1).trim();
                    infectedFiles.add(firstValue);
                }
            }
            
        });
        
        return infectedFiles;
	}


}
