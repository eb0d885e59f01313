// Stand-in for Cronet's Java fallback provider (the cronet-fallback library is not served): an
// engine that does real HTTP over java.net.HttpURLConnection, with only the members the app calls.
// Like the fallback it stands in for, it has no QUIC, no HTTP cache and no public key pinning:
// those settings are accepted and not applied.
package org.chromium.net.impl;

import android.content.Context;

import org.chromium.net.CronetEngine;
import org.chromium.net.CronetProvider;
import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.ICronetEngineBuilder;

import java.util.Date;
import java.util.Set;

public class JavaCronetProvider extends CronetProvider {

    public JavaCronetProvider(Context context) {
        super(context);
    }

    @Override
    public CronetEngine.Builder createBuilder() {
        return new CronetEngine.Builder(new Builder());
    }

    @Override
    public String getName() {
        return CronetProvider.PROVIDER_NAME_FALLBACK;
    }

    @Override
    public String getVersion() {
        return JavaCronetEngine.VERSION;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    static final class Builder extends ICronetEngineBuilder {
        @Override
        public ICronetEngineBuilder enableHttp2(boolean value) {
            return this;
        }

        @Override
        public ICronetEngineBuilder enableBrotli(boolean value) {
            return this;
        }

        @Override
        public ICronetEngineBuilder addPublicKeyPins(String hostName, Set<byte[]> pinsSha256,
                boolean includeSubdomains, Date expirationDate) {
            // Only null arguments are rejected here, while Cronet's builder also throws
            // IllegalArgumentException for a malformed host name or a pin that is not 32 bytes.
            if (hostName == null || pinsSha256 == null || expirationDate == null) {
                throw new NullPointerException("host name, pins and expiration date are required");
            }
            return this;
        }

        @Override
        public ICronetEngineBuilder setStoragePath(String value) {
            return this;
        }

        @Override
        public ICronetEngineBuilder enableHttpCache(int cacheMode, long maxSize) {
            return this;
        }

        @Override
        public ExperimentalCronetEngine build() {
            // Every setting given to this builder is dropped, so each engine is built the same
            // way.
            return new JavaCronetEngine();
        }

        // Not called by the app.

        @Override
        public ICronetEngineBuilder addQuicHint(String host, int port, int alternatePort) {
            throw new UnsupportedOperationException("not in the stand-in");
        }

        @Override
        public ICronetEngineBuilder enablePublicKeyPinningBypassForLocalTrustAnchors(boolean value) {
            throw new UnsupportedOperationException("not in the stand-in");
        }

        @Override
        public ICronetEngineBuilder enableQuic(boolean value) {
            throw new UnsupportedOperationException("not in the stand-in");
        }

        @Override
        public ICronetEngineBuilder enableSdch(boolean value) {
            throw new UnsupportedOperationException("not in the stand-in");
        }

        @Override
        public ICronetEngineBuilder setExperimentalOptions(String options) {
            throw new UnsupportedOperationException("not in the stand-in");
        }

        @Override
        public ICronetEngineBuilder setLibraryLoader(CronetEngine.Builder.LibraryLoader loader) {
            throw new UnsupportedOperationException("not in the stand-in");
        }

        @Override
        public ICronetEngineBuilder setUserAgent(String userAgent) {
            // This stub throws, while Cronet stores the value as the User-Agent the engine sends.
            throw new UnsupportedOperationException("not in the stand-in");
        }

        @Override
        public String getDefaultUserAgent() {
            throw new UnsupportedOperationException("not in the stand-in");
        }
    }
}
