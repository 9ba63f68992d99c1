// Stand-in for LINE SDK's LineLoginResult: response code plus credential (success) or error data.
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;

/**
 * Unlike the library's result, this one is not Parcelable and holds no profile or ID token, only
 * the response code, credential and error.
 */
public class LineLoginResult {
    private final LineApiResponseCode responseCode;
    private final LineCredential lineCredential;
    private final LineApiError errorData;

    public LineLoginResult(LineCredential lineCredential) {
        this.responseCode = LineApiResponseCode.SUCCESS;
        this.lineCredential = lineCredential;
        this.errorData = new LineApiError(-1, "");
    }

    public LineLoginResult(LineApiResponseCode responseCode, LineApiError errorData) {
        this.responseCode = responseCode;
        this.lineCredential = null;
        this.errorData = errorData;
    }

    public boolean isSuccess() {
        return responseCode == LineApiResponseCode.SUCCESS;
    }

    public LineApiResponseCode getResponseCode() {
        return responseCode;
    }

    public LineCredential getLineCredential() {
        return lineCredential;
    }

    public LineApiError getErrorData() {
        return errorData;
    }
}
