// Stand-in for the phone's own settings service interface, which this machine lacks:
// only the members that NewsService calls.
package com.fanvil.mtservice;

interface IASSettings {
    String getSipNumber(int line);
    String getSipDomain(int line);
    int getInt(String key, int defaultValue);
}
