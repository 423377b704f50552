/*
 * Holds a show flag together with a text content.
 */
package com.zendalor.orochi.lib;

class IMEMessage {
    public boolean show;
    public String content;
    public IMEMessage(boolean pShow, String pContent) {
        show = pShow;
        content = pContent;
    }
}
