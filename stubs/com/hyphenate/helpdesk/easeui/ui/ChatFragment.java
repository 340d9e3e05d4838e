// Stand-in for the customer-service chat SDK's chat fragment: a plain screen listing the conversation's text messages; sending is not rebuilt.
package com.hyphenate.helpdesk.easeui.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.Conversation;
import com.hyphenate.chat.Message;
import com.hyphenate.helpdesk.easeui.util.IntentBuilder;

public class ChatFragment extends Fragment {

    public static final int ITEM_PICTURE = 1;
    public static final int ITEM_TAKE_PICTURE = 2;

    protected String[] itemStrings = {"图片", "拍照"};
    protected int[] itemdrawables = {android.R.drawable.ic_menu_gallery, android.R.drawable.ic_menu_camera};
    protected int[] itemIds = {ITEM_PICTURE, ITEM_TAKE_PICTURE};
    protected int[] itemResIds = {View.generateViewId(), View.generateViewId()};

    /** Picture messages are not rebuilt: the extend menu items do nothing. */
    protected ExtendMenuItemClickListener extendMenuItemClickListener = new ExtendMenuItemClickListener() {
        // The SDK's fragment opens the gallery for ITEM_PICTURE and the camera for
        // ITEM_TAKE_PICTURE; here both clicks are ignored.
        @Override
        public void onClick(int itemId, View view) {
        }
    };

    protected InputMenu inputMenu;
    protected MessageList messageList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(context);
        title.setText(args.getString(IntentBuilder.EXTRA_TITLE_NAME));
        root.addView(title);

        messageList = new MessageList(context, args.getString(IntentBuilder.EXTRA_SERVICE_IM_NUMBER));
        root.addView(messageList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        inputMenu = new InputMenu(context);
        root.addView(inputMenu);
        registerExtendMenuItem();
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        messageList.refreshSelectLast();
    }

    protected void registerExtendMenuItem() {
        for (int i = 0; i < itemStrings.length; i++) {
            inputMenu.registerExtendMenuItem(itemStrings[i], itemdrawables[i], itemIds[i], itemResIds[i], extendMenuItemClickListener);
        }
    }

    public interface ExtendMenuItemClickListener {
        void onClick(int itemId, View view);
    }

    /**
     * The row of extend menu items under the message list.
     */
    public static class InputMenu extends LinearLayout {

        public InputMenu(Context context) {
            super(context);
        }

        public void registerExtendMenuItem(String name, int drawableRes, final int itemId, int resId,
                                           final ExtendMenuItemClickListener listener) {
            Button button = new Button(getContext());
            button.setId(resId);
            button.setText(name);
            button.setCompoundDrawablesWithIntrinsicBounds(0, drawableRes, 0, 0);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(itemId, v);
                }
            });
            addView(button);
        }
    }

    /**
     * The conversation's text messages, oldest first.
     */
    public static class MessageList extends ScrollView {

        private final String mConversationId;
        private final LinearLayout mItems;

        public MessageList(Context context, String conversationId) {
            super(context);
            mConversationId = conversationId;
            mItems = new LinearLayout(context);
            mItems.setOrientation(LinearLayout.VERTICAL);
            addView(mItems);
        }

        /**
         * Shows every message again, marks them read and scrolls to the last one.
         */
        public void refreshSelectLast() {
            Conversation conversation = ChatClient.getInstance().chatManager().getConversation(mConversationId);
            mItems.removeAllViews();
            for (Message message : conversation.getAllMessages()) {
                TextView item = new TextView(getContext());
                item.setText(message.getBody() != null ? message.getBody().getMessage() : "");
                mItems.addView(item);
            }
            conversation.markAllMessagesAsRead();
            post(new Runnable() {
                @Override
                public void run() {
                    fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }
}
