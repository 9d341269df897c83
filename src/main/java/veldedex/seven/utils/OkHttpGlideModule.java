/*
 * Glide app module that swaps Glide's default URL loader for one backed by an OkHttp client
 * limited to HTTP/1.1, leaving other Glide options at their defaults.
 */
package veldedex.seven.utils;

import com.bumptech.glide.load.model.GlideUrl;

import android.content.Context;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

public class OkHttpGlideModule extends AppGlideModule {
    private OkHttpClient createHttpClient() {
        try {
            OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
            List<Protocol> protocols = Collections.singletonList(Protocol.HTTP_1_1);
            // With HTTP/1.1 the only listed protocol, the client never negotiates HTTP/2 with
            // image servers.
            httpBuilder.protocols(protocols);

            return httpBuilder.build();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // False tells Glide not to look for modules declared in the manifest, so this class alone
        // configures it.
        return false;
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {

    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        super.registerComponents(context, glide, registry);
        // replace drops loaders already registered for GlideUrl to InputStream, so every Glide URL
        // request uses this client.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(createHttpClient()));
    }
}
