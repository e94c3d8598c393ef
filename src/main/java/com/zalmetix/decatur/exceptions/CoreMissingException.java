/*
 * Checked and carrying neither message nor cause, so callers must declare or catch it.
 */
package com.zalmetix.decatur.exceptions;

/** Thrown when the Core, the service or a Core object is not there. */
public class CoreMissingException extends Exception
{
    private static final long serialVersionUID = 4630259843721862401L;

    public CoreMissingException()
    {
        super();
    }
}
