package com.company.product.services.job.run.processing.service.scriptExecution;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;

import java.io.InputStream;

/**
 * Runs programs and moves files inside a guest OS, by whatever channel the implementation uses
 * (hypervisor guest operations, the agent or a transporter). A null credential means the one the
 * channel already holds for the VM.
 */
public interface ScriptExecution {

    /**
     * Prepares the channel to the VM for the given job object run.
     */
    void init(VirtualMachine vm, JobObjectRunContext jobObjectRunContext) throws Exception;

    void createFolder(VirtualMachine vm, Identifiable credential, String path) throws Exception;

    void deleteFolder(VirtualMachine vm, Identifiable credential, String path) throws Exception;

    void uploadFile(VirtualMachine vm, Identifiable credential, InputStream stream, String path) throws Exception;

    /**
     * The content of the file, read as text.
     */
    String downloadFile(VirtualMachine vm, Identifiable credential, String path) throws Exception;

    /**
     * Runs the program and waits for it; the exit code, or null when it could not be read.
     */
    Integer startProgramInGuest(VirtualMachine vm, Identifiable credential, String path, String arguments, StopListener stopListener)
            throws Exception;

    String getTempPathInGuest(VirtualMachine vm, Identifiable credential, StopListener stopListener) throws Exception;

    /**
     * The values of the named environment variables, in the order of the names.
     */
    String[] readEnvironmentVariableInGuest(VirtualMachine vm, Identifiable credential, String[] names, StopListener stopListener)
            throws Exception;

    /**
     * Reports a failure of the named action in the guest the way this channel needs.
     */
    void processException(VirtualMachine vm, Exception exception, String actionName);
}
