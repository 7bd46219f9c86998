/*
 * An immutable outcome of a command run: a result category and an exit code, both fixed in the
 * constructor.
 */
package com.company.product.services.transporter.discovery.call;

public class ExecuteCommandResponse {
    public enum RESULT{SUCCESS, FAILED, STOPPED};

    private final RESULT result;
    /**
     * Boxed, so it may be null.
     */
    private final Integer exitCode;

    public ExecuteCommandResponse(RESULT result, Integer exitCode)
    {
        this.result = result;
        this.exitCode = exitCode;
    }

    public RESULT getResult()
    {
        return result;
    }

    public Integer getExitCode()
    {
        return exitCode;
    }

    /**
     * Negates isSuccess, so STOPPED and a null result both count as failed, not only FAILED.
     */
    public boolean isFailed()
    {
        return !isSuccess();
    }

    public boolean isSuccess()
    {
        return RESULT.SUCCESS.equals(result);
    }

    public boolean isStopped()
    {
        return RESULT.STOPPED.equals(result);
    }

    @Override
    public String toString()
    {
        return "ExecuteCommandResponse{exitCode=" + exitCode + ", result=" + result + "}";
    }
}
