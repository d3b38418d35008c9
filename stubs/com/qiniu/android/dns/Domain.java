// Stand-in for the DNS library's domain type, written from RoomServer's and HttpConnection's use.
package com.qiniu.android.dns;

public class Domain {
    public final String domain;

    public Domain(String domain) {
        this.domain = domain;
    }
}
