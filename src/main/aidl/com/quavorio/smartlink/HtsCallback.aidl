package com.quavorio.smartlink;

interface HtsCallback {
    void onMessage(String message);
}
