package org.evroren.device.android.evroren;

/**
 * Exception carrying a Evroren error code.
 */
public class EvrorenException extends java.lang.Exception {
    /**
     * Fixed so serialized instances stay readable across builds of this class.
     */
    private static final long serialVersionUID = -8811263794355817040L;

    // Error codes reported by Evroren operations.
    public enum ErrorCode {
        CANCELED_OPERATION,
        NO_NETWORK_CONNECTIVITY,
        NO_SERVICE,
        NOT_AUTHORIZED_OPERATION,
        NOT_IMPLEMENTED,
        NOT_CONNECTED,
        NOT_SIGNED_IN,
        OPERATION_FAILURE,
        SERVER_TIMEOUT,
        WEBRTC_FAILURE,
        WRONG_CONFIGURATION
    }

    private ErrorCode mErrorCode;

    public EvrorenException(ErrorCode errorCode, String errorMessage) {

        super(errorMessage);

        mErrorCode = errorCode;
    }

    /**
     * Leaves the exception message null.
     */
    public EvrorenException(ErrorCode errorCode) {

        mErrorCode = errorCode;
    }

    /**
     * ex must not be null, because its message is read whenever it is not a EvrorenException.
     */
    public EvrorenException(Throwable ex) {

        super(ex);

        // Keep the error code of a wrapped EvrorenException.
        if (ex instanceof EvrorenException) {
            // Keeps the wrapped code instead of remapping it from the message.
            mErrorCode = ((EvrorenException)ex).mErrorCode;

        } else {
            // Map known authentication and timeout messages to their error codes.
            String exMessage = ex.getMessage();
            if (exMessage != null) {
                // Exact, case-sensitive matches only; any other wording falls through to
                // OPERATION_FAILURE.
                if (exMessage.equals("SASL authentication DIGEST-MD5 failed: not-authorized") || exMessage.equals("SASL authentication failed")) {
                    mErrorCode = ErrorCode.NOT_AUTHORIZED_OPERATION;
                    return;

                } else if (exMessage.equals("No response from the server.")) {
                    mErrorCode = ErrorCode.SERVER_TIMEOUT;
                    return;
                }
            }

            mErrorCode = ErrorCode.OPERATION_FAILURE;
        }
    }

    public ErrorCode getErrorCode() {

        return mErrorCode;
    }
}
