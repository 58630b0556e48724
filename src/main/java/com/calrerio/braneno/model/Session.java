/*
 * Holds one stored sign-in as fields that never change after construction: a row id, the user id,
 * a creation time string, and the OAuth token with its type, scope, lifetime and refresh token.
 * Getters are the only access, and the shorter constructor forwards with id 0.
 */
package com.calrerio.braneno.model;

/**
 * A row of the session table: the signed-in user and the OAuth token of the sign-in.
 */
public class Session {
    private long mId;
    private long mUserId;
    private String mCreatedAt;
    private String token;
    /**
     * An int lifetime stored as given. Nothing here compares it with mCreatedAt, so working out
     * expiry is left to the caller.
     */
    private int tokenExpiresIn;
    private String tokenType;
    private String tokenScope;
    private String refreshToken;

    public Session(long mId, long mUserId, String mCreatedAt, String token, int tokenExpiresIn,
                   String tokenType, String tokenScope, String refreshToken) {
        this.mId = mId;
        this.mUserId = mUserId;
        this.mCreatedAt = mCreatedAt;
        this.token = token;
        this.tokenExpiresIn = tokenExpiresIn;
        this.tokenType = tokenType;
        this.tokenScope = tokenScope;
        this.refreshToken = refreshToken;
    }

    /**
     * A session not stored yet: the database gives it its id on insert.
     */
    public Session(long mUserId, String mCreatedAt, String token, int tokenExpiresIn,
                   String tokenType, String tokenScope, String refreshToken) {
        // Since mId has no setter, the id the database later assigns is not written back into this
        // object.
        this(0, mUserId, mCreatedAt, token, tokenExpiresIn, tokenType, tokenScope, refreshToken);
    }

    public long getmId() {
        return mId;
    }

    public long getmUserId() {
        return mUserId;
    }

    public String getmCreatedAt() {
        return mCreatedAt;
    }

    public String getToken() {
        return token;
    }

    public int getTokenExpiresIn() {
        return tokenExpiresIn;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getTokenScope() {
        return tokenScope;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
