/*
 * Builds link spans for app_a tags in two passes over the growing output. On the opening tag it
 * reads the tag's attributes into an IntentEntity and drops it as a zero-length mark at the
 * current end of the text. On the closing tag it finds that mark, removes it, and lays an
 * AppURLSpan over whatever text was appended in between. The mark's position is the only state
 * carried from the opening tag to the closing one.
 */
package com.meldatra.house.component.html;

import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;

import com.meldatra.house.entity.app.IntentEntity;

import org.xml.sax.Attributes;

public class LinkHandler {

    private static final String TAG = LinkHandler.class.getSimpleName();

    public boolean handleTag(boolean opening, String tag, Editable output, Attributes attributes) {
        if (opening) {
            /*包含的标签：
            href: 跳转链接地址
            title：跳转链接标题
            */
            IntentEntity intentEntity = getAttributes(attributes);
            start(output, intentEntity);
        } else {
            IntentEntity intentEntity = getLast(output, IntentEntity.class);
            if (intentEntity != null) {
                setSpanFromMark(output, intentEntity, new AppURLSpan(intentEntity));
            }
        }
        // Returns true for both opening and closing tags, even when no mark was found.
        return true;
    }


    private static IntentEntity getAttributes(Attributes attributes) {
        String href = AppHtmlParser.getValue(attributes, "href");
        String title = AppHtmlParser.getValue(attributes, "title");
        String packageName = AppHtmlParser.getValue(attributes, "package_name");
        String className = AppHtmlParser.getValue(attributes, "class_name");
        String tabCode = AppHtmlParser.getValue(attributes, "tab_code");
        String tabSubCode = AppHtmlParser.getValue(attributes, "tab_sub_code");
        String errorHint = AppHtmlParser.getValue(attributes, "error_hint");
        String version = AppHtmlParser.getValue(attributes, "version");
        String download = AppHtmlParser.getValue(attributes, "download");
        String needLogin = AppHtmlParser.getValue(attributes, "need_login");
        String showUnderline = AppHtmlParser.getValue(attributes, "show_underline");
        // A missing or empty show_underline means underlined. Download and need_login stay false
        // unless given as "true", because Boolean.parseBoolean yields true only for that word, in
        // any letter case.
        if (TextUtils.isEmpty(showUnderline)) {
            showUnderline = "true";
        }

        IntentEntity intentEntity = new IntentEntity(packageName,className,errorHint);
        intentEntity.setUrl(href);
        intentEntity.setTitle(title);
        intentEntity.setTabCode(tabCode);
        intentEntity.setTabSubCode(tabSubCode);
        intentEntity.setVersion(version);
        intentEntity.setDownload(Boolean.parseBoolean(download));
        intentEntity.setNeedLogin(Boolean.parseBoolean(needLogin));
        intentEntity.setShowUnderline(Boolean.parseBoolean(showUnderline));
        return intentEntity;
    }




    private static void start(Editable text, Object mark) {
        int len = text.length();
        // SPAN_MARK_MARK keeps the zero-length mark before any text appended at its position, so
        // its start still records where the link text began.
        text.setSpan(mark, len, len, Spanned.SPAN_MARK_MARK);
    }
    private static void setSpanFromMark(Spannable text, Object mark, Object... spans) {
        int where = text.getSpanStart(mark);
        text.removeSpan(mark);
        int len = text.length();
        // Example: a mark at 3, then "Go" appended, gives length 5, so the span covers 3 to 5. An
        // empty tag body leaves where equal to len and adds no span, though the mark is still
        // removed.
        if (where != len) {
            for (Object span : spans) {
                text.setSpan(span, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private static <T> T getLast(Spanned text, Class<T> kind) {
        T[] spans = text.getSpans(0, text.length(), kind);
        if (spans.length == 0) {
            return null;
        } else {
            return spans[spans.length - 1];
        }
    }
}
