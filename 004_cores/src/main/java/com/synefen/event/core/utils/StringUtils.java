package com.synefen.event.core.utils;

public class StringUtils {
    /**
     * 是否包含字母
     */
    public static boolean hasAlpha(String text) {
        // False for null. "123a" gives true and "123" gives false; letters from any script count.
        return text != null && text.chars().anyMatch(Character::isLetter);
    }
}
