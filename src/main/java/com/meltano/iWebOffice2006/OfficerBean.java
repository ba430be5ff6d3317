/*
 * Plain holder for a file path, an application user name and a remote IP string, with one getter
 * and one setter for each and no logic.
 */
package com.meltano.iWebOffice2006;

public class OfficerBean 
{
    private String mFilePath;
    private String appUserName;
    private String remoteIp;

    public String getMFilePath() {
        return mFilePath;
    }

    public void setMFilePath(String mFilePath) {
        this.mFilePath = mFilePath;
    }

    public String getAppUserName() {
        return appUserName;
    }

    public void setAppUserName(String appUserName) {
        this.appUserName = appUserName;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }
}
