package com.quavorio.smartlink;

import com.quavorio.smartlink.HtsCallback;

interface HtsInterface {
    void setSetting(String setting);
    String getProperty(String property);
    void registerCallback(HtsCallback cb);
    void unregisterCallback(HtsCallback cb);
    void sendDescriptor(in ParcelFileDescriptor fd);
    int writeData(int id, in byte[] buffer, int off, int len);
    int readData(int id, out byte[] buffer, int off, int len);
    int getState(int id);
}
