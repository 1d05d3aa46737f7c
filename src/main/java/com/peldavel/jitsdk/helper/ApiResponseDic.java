package com.peldavel.jitsdk.helper;

import java.util.HashMap;

/**
 * One Api answer read as a map: Result holds the whole parsed envelope, so callers read
 * Result.get("Result").
 */
public class ApiResponseDic {
    /**
     * Boxed Double. Callers compare it with int codes, which unboxes it, so a failure answer needs
     * it set.
     */
    public Double ErrorCode;
    public HashMap<String, Object> Result;
    public String Message;

    public ApiResponseDic(Double errorCode, HashMap<String, Object> result, String message) {
        ErrorCode = errorCode;
        Result = result;
        Message = message;
    }
}
