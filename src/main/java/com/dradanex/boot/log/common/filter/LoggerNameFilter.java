/*
 * Log4j2 filter plugin that returns the configured onMatch or onMismatch result depending on an
 * event's logger name. The plugin factory builds the target name set from a comma-separated
 * attribute and fills in defaults for missing attributes. filter then checks, in order, for an
 * exact name, a "*" wildcard, and, when children are allowed, any dotted descendant of a target.
 */
package com.dradanex.boot.log.common.filter;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.text.CharSequenceUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.filter.AbstractFilter;

/**
 * logger名称日志过滤器
 */
@Plugin(name = "LoggerNameFilter", category = "Core", elementType = "filter", printObject = true)
public class LoggerNameFilter extends AbstractFilter {
    private final Set<String> targetNames;
    private final boolean withChildren;

    /**
     * This constructor always turns on descendant matching.
     */
    public LoggerNameFilter(final Result onMatch, final Result onMismatch, final Set<String> targetNames) {
        super(onMatch, onMismatch);
        this.targetNames = targetNames;
        this.withChildren = true;
    }

    public LoggerNameFilter(final Result onMatch, final Result onMismatch, final Set<String> targetNames, boolean withChildren) {
        super(onMatch, onMismatch);
        this.targetNames = targetNames;
        this.withChildren = withChildren;
    }

    @PluginFactory
    public static LoggerNameFilter createFilter(@PluginAttribute("loggerNames") final String loggerNames,
                                                @PluginAttribute("onMatch") Result onMatch,
                                                @PluginAttribute("onMismatch") Result onMismatch,
                                                @PluginAttribute(value = "withChildren", defaultBoolean = true) Boolean withChildren) {
        // Names are split on commas and not trimmed, so "a, b" keeps " b" with its leading space,
        // which will not match logger b; blank input gives an empty set, and every event then
        // mismatches.
        Set<String> targetNames = CharSequenceUtil.isBlank(loggerNames) ? Collections.emptySet()
                : Arrays.stream(loggerNames.split(",")).collect(Collectors.toSet());

        // Defaults when attributes are absent: accept on match, deny on mismatch, descendants
        // included.
        if (onMatch == null) onMatch = Result.ACCEPT;
        if (onMismatch == null) onMismatch = Result.DENY;
        if (withChildren == null) withChildren = true;

        return new LoggerNameFilter(onMatch, onMismatch, targetNames, withChildren);
    }

    @Override
    public Result filter(LogEvent event) {
        final String loggerName = event.getLoggerName();
        // A null logger name or an empty target set gives a mismatch before any name comparison.
        if (loggerName == null || CollUtil.isEmpty(targetNames)) {
            return this.getOnMismatch();
        }

        if (targetNames.contains(loggerName) || targetNames.contains("*")) {
            return this.getOnMatch();
        }
        if (withChildren) {
            for (String targetName : targetNames) {
                // The appended dot limits this to real descendants: target "com.foo" matches
                // "com.foo.Bar" but not "com.foobar".
                if (loggerName.startsWith(targetName + ".")) {
                    return this.getOnMatch();
                }
            }
        }
        return this.getOnMismatch();
    }
}
