package com.peldavel.jitsdk.helper;

/**
 * One Api answer with a string Result: the envelope's ErrorCode, Result and Message.
 */
public class ApiResponse {
    /**
     * Boxed, so it may be null. Comparing it with an int code unboxes it.
     */
    public Double ErrorCode;
    public String Result;
    public String Message;

    public ApiResponse(Double errorCode, String result, String message) {
        ErrorCode = errorCode;
        Result = result;
        Message = message;
    }
}
