/*
 * Routes custom app_a tags, matched case-insensitively, to one shared LinkHandler that turns them
 * into clickable spans; every other tag returns false and leaves the output untouched.
 */
package com.meldatra.house.component.html;

import android.text.Editable;

import org.xml.sax.Attributes;

public class AppHtmlHandler implements AppHtmlParser.TagHandler {

    private static final String APP_A_LINK = "app_a";
    private LinkHandler mLinkHandler;

    public AppHtmlHandler() {
        mLinkHandler = new LinkHandler();
    }

    @Override
    public boolean handleTag(boolean opening, String tag, Editable output, Attributes attributes) {
        if (tag.equalsIgnoreCase(APP_A_LINK)) {
            return mLinkHandler.handleTag(opening, tag, output, attributes);
        }
        return false;
    }
}
