package com.quavaren.wallaby;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * The device's part: Android's HttpURLConnection (com.android.okhttp) for the Facebook SDK's
 * hosts. Under Robolectric java.net.URL gives the JDK's, which fails a GET that is set to
 * chunked streaming mode, as the Facebook SDK sets every Graph request; Android's lets it run.
 * Other hosts keep the JDK's connections. Installed once per JVM.
 */
final class DeviceHttp {
    private DeviceHttp() {
    }

    static void install() {
        // setURLStreamHandlerFactory may be set only once per JVM, and a second call throws. A
        // system property marks the install because it is shared across the JVM, which a static
        // field in a Robolectric sandbox's class loader is not.
        synchronized (System.class) {
            if (System.getProperty("wallaby.deviceHttp") != null) {
                return;
            }
            System.setProperty("wallaby.deviceHttp", "installed");
        }
        try {
            // Made before the factory is set, these keep the JDK's handlers for other hosts.
            final URL jdkHttp = new URL("http://localhost/");
            final URL jdkHttps = new URL("https://localhost/");
            final URLStreamHandler androidHttp = new com.android.okhttp.HttpHandler();
            final URLStreamHandler androidHttps = new com.android.okhttp.HttpsHandler();
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(final String protocol) {
                    if (!protocol.equals("http") && !protocol.equals("https")) {
                        // Returning null leaves every other protocol on its default handler.
                        return null;
                    }
                    final boolean https = protocol.equals("https");
                    return new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL url) throws IOException {
                            return device(url).openConnection();
                        }

                        @Override
                        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                            return device(url).openConnection(proxy);
                        }

                        @Override
                        protected int getDefaultPort() {
                            return https ? 443 : 80;
                        }

                        private URL device(URL url) throws IOException {
                            // Facebook hosts get Android's handler. Every other URL is resolved
                            // against a JDK URL, so it takes that URL's handler instead of calling
                            // back into this factory.
                            return url.getHost().endsWith("facebook.com") ? new URL(null, url.toExternalForm(), https ? androidHttps : androidHttp)
                                    : new URL(https ? jdkHttps : jdkHttp, url.toExternalForm());
                        }
                    };
                }
            });
        } catch (IOException e) {
            // Making the localhost URLs cannot fail in practice, so a failure here is treated as
            // an environment fault.
            throw new IllegalStateException(e);
        }
    }
}
