/*
 * Adds account, address, sex and age to UserBasicInfo; Serializable, so a MoodPublic holding it
 * stays serializable.
 */
package com.calvavik.modules.oldtime.fragment.domain;

import com.calvavik.modules.user.domain.UserBasicInfo;

import java.io.Serializable;

public class UserInfo extends UserBasicInfo implements Serializable {
    public String account;
    public String address;
    public int sex;
    public int age;
}
