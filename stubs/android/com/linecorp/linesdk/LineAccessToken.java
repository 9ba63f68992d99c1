// Stand-in for LINE SDK's LineAccessToken: the access token string of a LINE login.
package com.linecorp.linesdk;

public class LineAccessToken {
    private final String accessToken;

    public LineAccessToken(String accessToken, long expiresInMillis, long issuedClientTimeMillis) {
        this.accessToken = accessToken;
    }

    public String getTokenString() {
        return accessToken;
    }
}
