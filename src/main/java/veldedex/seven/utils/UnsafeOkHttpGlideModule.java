/*
 * Makes Glide fetch every GlideUrl as an InputStream through OkHttp by registering an
 * OkHttpUrlLoader factory, while applyOptions leaves the builder's defaults unchanged.
 */
package veldedex.seven.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.integration.okhttp.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;
import com.squareup.okhttp.OkHttpClient;

import java.io.InputStream;

public class UnsafeOkHttpGlideModule implements GlideModule {
	 @Override
	    public void applyOptions(Context context, GlideBuilder builder) {
	        // Do nothing.
	    }

	    @Override
	    public void registerComponents(Context context, Glide glide) {
	        // This one default client, created at registration, is shared by every load the
	        // factory serves.
	        OkHttpClient okHttpClient = new OkHttpClient();
	        glide.register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(okHttpClient));
	 }
}
