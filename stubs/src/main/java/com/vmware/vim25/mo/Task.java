// Stands in for Task of VMware's vSphere Java client (mo layer): a server-side task that a "_Task"
// call started. Not VMware code.
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;

import java.rmi.RemoteException;

public class Task extends ManagedObject {

    private static final long RUNNING_DELAY_MILLIS = 500;
    private static final long QUEUED_DELAY_MILLIS = 1000;

    public Task(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    public TaskInfo getTaskInfo() {
        return (TaskInfo) getCurrentProperty("info");
    }

    /**
     * Polls the task's state until it ends: every 0.5 s while it runs, every second while it is queued.
     *
     * @return the final state's value, "success" or "error"
     */
    public String waitForTask() throws RemoteException, InterruptedException {
        while (true) {
            TaskInfoState state = (TaskInfoState) retrieveCurrentProperty("info.state");
            if (state == TaskInfoState.SUCCESS || state == TaskInfoState.ERROR) {
                return state.value();
            }
            Thread.sleep(state == TaskInfoState.RUNNING ? RUNNING_DELAY_MILLIS : QUEUED_DELAY_MILLIS);
        }
    }

    /** Blocks until the task ends, as {@link #waitForTask()}. */
    public String waitForMe() throws RemoteException, InterruptedException {
        return waitForTask();
    }
}
