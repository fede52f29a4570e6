/*
 * Serializable profile record carried by the login response into OTService.
 */
package com.calvavik.modules.user.domain;

import java.io.Serializable;

public class UserBasicInfo implements Serializable {

    public int id;
    public String nick;
    public String photo;
    public String sign;
}
