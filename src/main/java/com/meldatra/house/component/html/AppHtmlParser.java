package com.meldatra.house.component.html;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import org.ccil.cowan.tagsoup.HTMLSchema;
import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.StringReader;

/**
 * Turns an HTML string into styled text. Unlike android.text.Html, every tag reaches the
 * TagHandler first together with its attributes; only tags it does not handle get the plain
 * styling (br, p, div, b, strong, i, em, u, a).
 */
public class AppHtmlParser {

    public interface TagHandler {
        /**
         * @param attributes the tag's attributes when opening, null when closing
         * @return true when the tag was handled and needs no default styling
         */
        boolean handleTag(boolean opening, String tag, Editable output, Attributes attributes);
    }

    private static final HTMLSchema SCHEMA = new HTMLSchema();

    private AppHtmlParser() {
    }

    /**
     * The attribute's value, matched by name ignoring case, or null when the tag has none.
     */
    public static String getValue(Attributes attributes, String name) {
        if (attributes != null) {
            for (int i = 0; i < attributes.getLength(); i++) {
                if (name.equalsIgnoreCase(attributes.getLocalName(i))) {
                    return attributes.getValue(i);
                }
            }
        }
        return null;
    }

    public static Spanned fromHtml(String source, TagHandler tagHandler) {
        Converter converter = new Converter(tagHandler);
        Parser parser = new Parser();
        try {
            parser.setProperty(Parser.schemaProperty, SCHEMA);
            parser.setContentHandler(converter);
            parser.parse(new InputSource(new StringReader(source)));
        } catch (IOException | SAXException e) {
            // A string reader does not fail, and TagSoup accepts any markup.
            throw new RuntimeException(e);
        }
        return converter.mOutput;
    }

    private static class Converter implements ContentHandler {
        private final SpannableStringBuilder mOutput = new SpannableStringBuilder();
        private final TagHandler mTagHandler;

        Converter(TagHandler tagHandler) {
            mTagHandler = tagHandler;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if (mTagHandler != null && mTagHandler.handleTag(true, localName, mOutput, attributes)) {
                return;
            }
            String tag = localName.toLowerCase();
            if (tag.equals("br")) {
                mOutput.append('\n');
            } else if (tag.equals("p") || tag.equals("div")) {
                newLine();
            } else if (tag.equals("b") || tag.equals("strong")) {
                mark(new StyleSpan(Typeface.BOLD));
            } else if (tag.equals("i") || tag.equals("em")) {
                mark(new StyleSpan(Typeface.ITALIC));
            } else if (tag.equals("u")) {
                mark(new UnderlineSpan());
            } else if (tag.equals("a")) {
                mark(new URLSpan(getValue(attributes, "href")));
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (mTagHandler != null && mTagHandler.handleTag(false, localName, mOutput, null)) {
                return;
            }
            String tag = localName.toLowerCase();
            if (tag.equals("p") || tag.equals("div")) {
                newLine();
            } else if (tag.equals("b") || tag.equals("strong") || tag.equals("i") || tag.equals("em")) {
                close(StyleSpan.class);
            } else if (tag.equals("u")) {
                close(UnderlineSpan.class);
            } else if (tag.equals("a")) {
                close(URLSpan.class);
            }
        }

        /**
         * Runs of spaces and line breaks become one space, and none follows a line start.
         */
        @Override
        public void characters(char[] ch, int start, int length) {
            for (int i = start; i < start + length; i++) {
                char c = ch[i];
                if (c == ' ' || c == '\n' || c == '\t' || c == '\r') {
                    int len = mOutput.length();
                    char previous = len == 0 ? '\n' : mOutput.charAt(len - 1);
                    if (previous != ' ' && previous != '\n') {
                        mOutput.append(' ');
                    }
                } else {
                    mOutput.append(c);
                }
            }
        }

        private void newLine() {
            int len = mOutput.length();
            if (len > 0 && mOutput.charAt(len - 1) != '\n') {
                mOutput.append('\n');
            }
        }

        /**
         * An empty span at the end marks where the styled text begins.
         */
        private void mark(Object span) {
            int len = mOutput.length();
            mOutput.setSpan(span, len, len, Spanned.SPAN_MARK_MARK);
        }

        /**
         * Stretches the last still-empty span of the kind over the text since its mark.
         */
        private void close(Class<?> kind) {
            Object[] spans = mOutput.getSpans(0, mOutput.length(), kind);
            for (int i = spans.length - 1; i >= 0; i--) {
                Object span = spans[i];
                if (mOutput.getSpanFlags(span) == Spanned.SPAN_MARK_MARK) {
                    int where = mOutput.getSpanStart(span);
                    mOutput.removeSpan(span);
                    if (where != mOutput.length()) {
                        mOutput.setSpan(span, where, mOutput.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    return;
                }
            }
        }

        @Override
        public void setDocumentLocator(Locator locator) {
        }

        @Override
        public void startDocument() {
        }

        @Override
        public void endDocument() {
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) {
        }

        @Override
        public void endPrefixMapping(String prefix) {
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) {
        }

        @Override
        public void processingInstruction(String target, String data) {
        }

        @Override
        public void skippedEntity(String name) {
        }
    }
}
