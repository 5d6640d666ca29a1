/*
 * Parent views implement this to expose and replace their ViewRevealManager.
 */
package com.quavorio.smartlink.hts.ui.animation;

public interface RevealViewGroup {
    ViewRevealManager getViewRevealManager();

    void setViewRevealManager(ViewRevealManager viewRevealManager);
}
