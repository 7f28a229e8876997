/*
 * Checked exception that carries an IabResult. Every constructor leads to the (IabResult,
 * Exception) one, which stores the result for getResult.
 */
package com.evritia.skedio.iab.util;

public class IabException extends Exception {
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    public IabException(IabResult r, Exception cause) {
        // The result's message becomes the exception message.
        super(r.getMessage(), cause);
        mResult = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the result that caused this exception. */
    public IabResult getResult() { return mResult; }
}
