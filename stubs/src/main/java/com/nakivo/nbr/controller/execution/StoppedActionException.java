// Stand-in for the maker's own controller library (com.nakivo.nbr), which no package registry serves.
package com.nakivo.nbr.controller.execution;

/**
 * An action that ended because it was asked to stop.
 */
public class StoppedActionException extends Exception {

    public StoppedActionException() {
        super("The action was stopped");
    }
}
