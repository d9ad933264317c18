/*
 * Accepts a stack frame when its class name contains a match for the pattern, because find needs
 * no whole-name match.
 */
package com.evsavio.android.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClassNamePatternExceptionFilter extends StackTraceElementExceptionFilter {
    private final Pattern pattern;

    public ClassNamePatternExceptionFilter(Pattern pattern) {
        this.pattern = pattern;
    }

    @Override
    public boolean traceElementMatches(StackTraceElement trace) {
        Matcher m = pattern.matcher(trace.getClassName());
        return m.find();
    }
}
