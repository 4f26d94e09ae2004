/*
 * Unchecked wrapper that carries a gzip decoding IOException through methods that do not declare
 * it; AsyncHttpRequest catches it and retries without gzip.
 */
package com.meltavex.newnet.exception;

import java.io.IOException;

public class GzipException extends RuntimeException {

    /**
     * The IOException is kept only in this field and not passed as the exception's cause, so
     * getException is how to reach it.
     */
    IOException wrapperException;

    public GzipException(IOException e){
        wrapperException = e;
    }

    public IOException getException(){
        return wrapperException;
    }
}
