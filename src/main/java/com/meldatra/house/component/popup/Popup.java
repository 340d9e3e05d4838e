/*
 * Contract PopupManager relies on to show, dismiss and query a popup's visibility and type key.
 */
package com.meldatra.house.component.popup;

public interface Popup {

    void popup();

    void dismiss();

    boolean isShowing();

    String getTypeKey();

    void onNext();

}
