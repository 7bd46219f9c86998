/*
 * Holds the exit code and output of a program run inside a guest, with setters that return the
 * same object so calls can be chained.
 */
package com.company.product.hypervisors.proxmox.job.run.action.guest.call;

public class GuestProgramExecutionResponse {
    
    private Integer exitCode;
    
    private String output;

    public Integer getExitCode() {
        return exitCode;
    }

    /**
     * Both fields may be null until set, since they are boxed or reference types with no defaults.
     */
    public GuestProgramExecutionResponse setExitCode(Integer exitCode) {
        this.exitCode = exitCode;
        return this;
    }

    public String getOutput() {
        return output;
    }

    public GuestProgramExecutionResponse setOutput(String output) {
        this.output = output;
        return this;
    }
    
}
