// Stands in for the qiyukf SDK's com.qiyukf.unicorn.api.YSFUserInfo (not served): the signed-in user.
package com.qiyukf.unicorn.api;

public class YSFUserInfo {
    public String userId;
    public String authToken;
    public String data;
}
