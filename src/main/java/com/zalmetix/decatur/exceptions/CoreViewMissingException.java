/*
 * Checked, with neither message nor cause, so the type alone tells callers what went wrong.
 */
package com.zalmetix.decatur.exceptions;

/** Thrown when a remote view is asked for before it exists. */
public class CoreViewMissingException extends Exception
{
    private static final long serialVersionUID = -5518724061532907737L;

    public CoreViewMissingException()
    {
        super();
    }
}
