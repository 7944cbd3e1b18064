/*
 * Masks the values of URL query keys and JSON keys whose names contain "secret" or "password", so
 * that text can be logged. Each public filter first does a cheap case-insensitive check for either
 * word and returns the input unchanged when neither appears. Otherwise it passes a fixed pattern
 * to replace, which compiles it with Jakarta ORO's Perl5 engine (case-insensitive) and substitutes
 * every match.
 */
package com.midanor.uim.utils;

import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Substitution;
import org.apache.oro.text.regex.Util;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecretInfoFilter {
    private final static Logger logger = LoggerFactory.getLogger(SecretInfoFilter.class);
    private static final String KeyWord = "secret|password";
    /**
     * Group 1 is a word containing a keyword, group 2 is "=" or its encoded form %3D, and group 3
     * is the value up to &, %26 or the end. For example, "user_password=abc&x=1" becomes
     * "user_password=******&x=1".
     */
    private static final String UrlFilterRegex = String.format("(\\w*?(?=%s)\\w*?)(=|%%3D)(.*?)(?=&|%%26|$)", KeyWord);
    /**
     * Group 1 is a quoted key containing a keyword plus its colon. The negative lookahead leaves
     * object or array values alone. Group 2 runs to the next comma, brace, bracket or line break
     * and is replaced, quotes included: {"password":"x1","a":1} becomes {"password":******,"a":1}.
     */
    private static final String JsonFilterRegex = String.format("(\"\\w*?(?=%s)\\w*?\":)(?![{\\[])(.+?)(?=[,}\\]\\r\\n])", KeyWord);

    public static String filterUriParams(String uri) {
        if (!uri.matches(String.format("(?is).*(%s).*", KeyWord))) {
            return uri;
        }
        return replace(uri, UrlFilterRegex, "$1$2******", 0);
    }

    public static String filterJsonProps(String jsonBody) {
        if (!jsonBody.matches(String.format("(?is).*(%s).*", KeyWord))) {
            return jsonBody;
        }
        return replace(jsonBody, JsonFilterRegex, "$1******", 0);
    }

    /**
     * A numSubs of 0 is turned into -1, which ORO treats as "substitute all". Any compile or
     * substitution error is logged and the original content is returned, so the secret stays
     * unmasked.
     */
    public static String replace(String content, String regex, String substitution, int numSubs) {
        String result = content;
        if (numSubs == 0) {
            numSubs = -1;
        }
        try {
            PatternCompiler compiler = new Perl5Compiler();
            Pattern pattern = compiler.compile(regex, Perl5Compiler.CASE_INSENSITIVE_MASK);
            PatternMatcher matcher = new Perl5Matcher();
            result = Util.substitute(matcher, pattern, new Perl5Substitution(substitution), content, numSubs);
        } catch (Exception e) {
            logger.error("Failed to replace secret.");
        }
        return result;
    }
}
