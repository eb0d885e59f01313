/*
 * Stand-in for Duktape Android's Duktape (com.squareup.duktape:duktape-android is served, but its
 * engine is native and can't load on the JVM): the same calls, run by the app's pure-Java
 * JavaScript engine (fi.selbenix.common.javascript.JavaScriptEngine, on Rhino). A script's
 * definitions stay until close(), as in Duktape.
 */
package com.squareup.duktape;

import java.io.Closeable;

import fi.selbenix.common.javascript.JavaScriptEngine;

public final class Duktape implements Closeable {
    private final JavaScriptEngine engine = new JavaScriptEngine();

    private Duktape() {
    }

    public static Duktape create() {
        return new Duktape();
    }

    /**
     * Evaluates the script and returns its value: a String, Double or Boolean, or null (also for
     * undefined). Throws on a syntax or run-time error, and once closed.
     */
    public synchronized Object evaluate(String script) {
        return engine.evaluate(script);
    }

    @Override
    public synchronized void close() {
        engine.close();
    }
}
