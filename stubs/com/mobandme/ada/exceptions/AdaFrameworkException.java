// Stand-in for the Ada ORM library's exception (the library is not served by any registry here).
// Unchecked, as the callers need it to be.
package com.mobandme.ada.exceptions;

public class AdaFrameworkException extends RuntimeException {

    public AdaFrameworkException(String message) {
        super(message);
    }

    public AdaFrameworkException(Throwable cause) {
        super(cause);
    }
}
