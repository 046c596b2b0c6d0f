/*
 * Replaces Logback's whole configuration with one file appender that writes every event at DEBUG
 * or above to ucs1cdriver.log in the given directory.
 */
package com.obnolor.ucs.config;

import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

/**
 * Sends the driver's slf4j log to a file in the given directory.
 */
public class LogbackConfig {

    public static final String LOG_FILE_NAME = "ucs1cdriver.log";

    /**
     * dir ends with a separator, as Ucs1CDriver's logDir does.
     */
    public static void configure(String dir) {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Reset drops earlier appenders and levels, so a second call to configure does not write
        // each line twice.
        context.reset();

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{0} - %msg%n");
        // The encoder is started before the appender that uses it, since an appender cannot format
        // events with an unstarted encoder.
        encoder.start();

        FileAppender<ILoggingEvent> appender = new FileAppender<>();
        appender.setContext(context);
        // Plain concatenation: without a trailing separator, the file name is glued to the last
        // directory name.
        appender.setFile(dir + LOG_FILE_NAME);
        appender.setEncoder(encoder);
        appender.start();

        ch.qos.logback.classic.Logger root = context.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        // Set on the root, so every logger without its own level logs from DEBUG upward.
        root.setLevel(Level.DEBUG);
        root.addAppender(appender);
    }
}
