/*
 * Serializable holder for version-check data: a host string, a nested VersionInfo record, a type
 * that matches the TYPE_ constants, and a flag saying whether the version is new.
 */
package com.calvavik.modules.setting.domain;

import java.io.Serializable;

public class Version implements Serializable {

    public final static int TYPE_RELEASE = 0;
    public final static int TYPE_TEST = 1;
    public final static int TYPE_ABANDONED = 2;

    public String host;
    public VersionInfo version;
    public Integer type;
    public boolean isNewVersion;

    /**
     * A non-static inner class, so every VersionInfo instance needs an enclosing Version instance;
     * version_type takes the same 0/1/2 values as TYPE_RELEASE, TYPE_TEST and TYPE_ABANDONED.
     */
    public class VersionInfo implements Serializable {
        public int id;
        public int version_type;// 版本类型（0-正式，1-测试，2-放弃）
        public int version_code;//升级检测代码
        public String version_name;// 版本名称
        public String url;// 版本下载地址
        public String text;// 更新内容描述
        public String create_time;

    }

    public Version() {
    }

}
