/*
 * Checked exception that carries an integer error code.
 */
package com.vivo.security;

import java.io.PrintStream;
import java.io.PrintWriter;

public class JVQException extends Exception {
    private int mErrorCode;

    public int getErrorCode() {
        return this.mErrorCode;
    }

    @Override // java.lang.Throwable
    public void printStackTrace(PrintWriter s) {
        s.println("ErrorCode = " + getErrorCode());
        super.printStackTrace(s);
    }

    @Override // java.lang.Throwable
    public void printStackTrace(PrintStream s) {
        s.println("ErrorCode = " + getErrorCode());
        super.printStackTrace(s);
    }
}
