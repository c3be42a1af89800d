/*
 * Holds the connection settings for one user account as plain mutable fields, which callers fill
 * and then read for registration and calls.
 */
package com.selsafen.model;

public final class UserProfile {
    public String host;
    public String opCode;
    public String outBound;
    public int outBoundPort;
    public boolean outBoundEnabled;
    public String password;
    public int port;
    public String realm;
    private String smsHost;
    private int smsPort;
    public String userName;
    public boolean valid;

    /**
     * Renders eleven of the twelve fields, all but valid, and labels outBoundEnabled as
     * isOutBound.
     */
    @Override
    public final String toString() {
        return "UserProfile [userName=" + this.userName + ", password=" + this.password + ", host=" + this.host + ", port=" + this.port + ", smsHost=" + this.smsHost + ", smsPort=" + this.smsPort + ", outBound=" + this.outBound + ", outBoundPort=" + this.outBoundPort + ", isOutBound=" + this.outBoundEnabled + ", opCode=" + this.opCode + ", realm=" + this.realm + "]";
    }
}
