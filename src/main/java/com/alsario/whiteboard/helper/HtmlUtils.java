package com.alsario.whiteboard.helper;

public class HtmlUtils {
    /**
     * Returns the text with its HTML tags removed, e.g. "<b>Buy</b> milk" gives "Buy milk".
     */
    public static String removeHTMLTags(String text) {
        return text == null ? null : text.replaceAll("<[^>]*>", "");
    }
}
