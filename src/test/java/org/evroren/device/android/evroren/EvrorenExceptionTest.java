/*
 * Checks how EvrorenException derives its error code from the exception it wraps. Messages about
 * SASL authentication failures map to NOT_AUTHORIZED_OPERATION, and "No response from the server."
 * maps to SERVER_TIMEOUT. The lowercase variant and a cause with no message fall back to
 * OPERATION_FAILURE. A wrapped EvrorenException passes its own code on, ahead of any match on its
 * message.
 */
package org.evroren.device.android.evroren;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class EvrorenExceptionTest {

    @Test
    public void errorCodeMapping() {
        assertEquals(EvrorenException.ErrorCode.NOT_AUTHORIZED_OPERATION,
                new EvrorenException(new Exception("SASL authentication DIGEST-MD5 failed: not-authorized")).getErrorCode());
        assertEquals(EvrorenException.ErrorCode.NOT_AUTHORIZED_OPERATION,
                new EvrorenException(new Exception("SASL authentication failed")).getErrorCode());
        assertEquals(EvrorenException.ErrorCode.SERVER_TIMEOUT,
                new EvrorenException(new Exception("No response from the server.")).getErrorCode());
        // Only the first letter differs from the case above, yet the code falls back, so the match
        // is case-sensitive.
        assertEquals(EvrorenException.ErrorCode.OPERATION_FAILURE,
                new EvrorenException(new Exception("no response from the server.")).getErrorCode());
        assertEquals(EvrorenException.ErrorCode.OPERATION_FAILURE, new EvrorenException(new Exception()).getErrorCode());
        // The inner message alone would give NOT_AUTHORIZED_OPERATION, but the inner code
        // NO_SERVICE wins.
        assertEquals(EvrorenException.ErrorCode.NO_SERVICE,
                new EvrorenException(new EvrorenException(EvrorenException.ErrorCode.NO_SERVICE, "SASL authentication failed")).getErrorCode());
    }
}
