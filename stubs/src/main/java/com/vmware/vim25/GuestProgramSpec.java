// Stands in for VMware's vSphere Web Services SDK (vim25) data object GuestProgramSpec: the program a
// guest process manager starts. A plain bean with only the properties this project reads or writes.
// Not VMware code; no server is contacted.
package com.vmware.vim25;

public class GuestProgramSpec {

    public String programPath;

    public String arguments;

    public String workingDirectory;

    public String getProgramPath() {
        return programPath;
    }

    public void setProgramPath(String programPath) {
        this.programPath = programPath;
    }

    public String getArguments() {
        return arguments;
    }

    public void setArguments(String arguments) {
        this.arguments = arguments;
    }

    public String getWorkingDirectory() {
        return workingDirectory;
    }

    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }
}
