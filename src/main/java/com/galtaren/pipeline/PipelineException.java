/*
 * Unchecked exception for pipeline failures that also exposes the wrapped cause as a public field;
 * the String-only constructor leaves that field null.
 */
package com.galtaren.pipeline;

public class PipelineException extends RuntimeException {
    public final Exception sourceException;

    public PipelineException(String msg) {
        super(msg);
        this.sourceException = null;
    }

    public PipelineException(String msg, Exception sourceException) {
        super(msg, sourceException);
        this.sourceException = sourceException;
    }

    public PipelineException(Exception sourceException) {
        this(null, sourceException);
    }
}
