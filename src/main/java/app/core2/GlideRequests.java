/*
 * RequestManager subclass whose request builders return GlideRequest and whose z override hands
 * the superclass only RequestOptions.
 */
package app.core2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import app.core2.RequestManager;

/**
 * RequestManager 子類別：回傳 GlideRequest，並將套用的選項轉為 RequestOptions
 */
public class GlideRequests extends RequestManager {
    public GlideRequests(com.bumptech.glide.c_2 glide, com.bumptech.glide.manager.j_2 lifecycle,
            com.bumptech.glide.manager.o_2 treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    protected void z(W0.g_2 requestOptions) {
        // Options of any other W0.g_2 type are copied into a fresh RequestOptions through its a
        // method, so super.z receives a RequestOptions on both paths.
        if (requestOptions instanceof RequestOptions) {
            super.z(requestOptions);
        } else {
            super.z(new RequestOptions().a(requestOptions));
        }
    }

    @Override
    public <ResourceType> GlideRequest<ResourceType> i(Class<ResourceType> resourceClass) {
        // The casts in l, m, n and u below succeed only when the superclass returns a
        // GlideRequest; any other builder throws ClassCastException.
        return new GlideRequest<>(b, this, resourceClass, c);
    }

    @Override
    public GlideRequest<Bitmap> l() {
        return (GlideRequest<Bitmap>) super.l();
    }

    @Override
    public GlideRequest<Drawable> m() {
        return (GlideRequest<Drawable>) super.m();
    }

    @Override
    public GlideRequest<S0.c_2> n() {
        return (GlideRequest<S0.c_2>) super.n();
    }

    @Override
    public GlideRequest<Drawable> u(String string) {
        return (GlideRequest<Drawable>) super.u(string);
    }
}
