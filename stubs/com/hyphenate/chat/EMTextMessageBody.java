// Stand-in for the customer-service chat SDK's text message body.
package com.hyphenate.chat;

public class EMTextMessageBody {

    private final String mMessage;

    public EMTextMessageBody(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
