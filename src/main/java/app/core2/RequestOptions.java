/*
 * Final subclass of W0.g_2 that overrides its chaining methods so that each returns
 * RequestOptions; every override calls the superclass method of the same name and casts the
 * result. GlideRequests.z uses it to wrap options of other types.
 */
package app.core2;

import android.content.res.Resources;
import android.graphics.Bitmap;

/**
 * Being final, every instance has exactly this runtime class, so a superclass method that returns
 * this object always passes the casts below.
 */
public final class RequestOptions extends W0.g_2 implements Cloneable {

    @Override
    public RequestOptions U() {
        return (RequestOptions) super.U();
    }

    @Override
    public RequestOptions V() {
        return (RequestOptions) super.V();
    }

    @Override
    public RequestOptions W() {
        return (RequestOptions) super.W();
    }

    @Override
    public RequestOptions Z(int overrideWidth, int overrideHeight) {
        return (RequestOptions) super.Z(overrideWidth, overrideHeight);
    }

    @Override
    public RequestOptions a0(int priority) {
        return (RequestOptions) super.a0(priority);
    }

    @Override
    public RequestOptions b0(com.bumptech.glide.h_2 priority) {
        return (RequestOptions) super.b0(priority);
    }

    /**
     * The type parameter Y ties the value to the option's type argument at compile time.
     */
    @Override
    public <Y> RequestOptions g0(G0.f_2<Y> option, Y value) {
        return (RequestOptions) super.g0(option, value);
    }

    @Override
    public RequestOptions h0(G0.e_2 key) {
        return (RequestOptions) super.h0(key);
    }

    @Override
    public RequestOptions i0(float sizeMultiplier) {
        return (RequestOptions) super.i0(sizeMultiplier);
    }

    @Override
    public RequestOptions j0(boolean skipMemoryCache) {
        return (RequestOptions) super.j0(skipMemoryCache);
    }

    @Override
    public RequestOptions k0(Resources.Theme theme) {
        return (RequestOptions) super.k0(theme);
    }

    @Override
    public RequestOptions l0(G0.k_2<Bitmap> transformation) {
        return (RequestOptions) super.l0(transformation);
    }

    @Override
    public RequestOptions p0(boolean isTransformationRequired) {
        return (RequestOptions) super.p0(isTransformationRequired);
    }

    @Override
    public RequestOptions a(W0.a_2<?> o) {
        // GlideRequests.z calls this on a fresh instance with the options to carry over.
        return (RequestOptions) super.a(o);
    }

    @Override
    public RequestOptions b() {
        return (RequestOptions) super.b();
    }

    @Override
    public RequestOptions clone() {
        // The cast holds only when the superclass clone produces an object of this class.
        return (RequestOptions) super.clone();
    }

    @Override
    public RequestOptions d(Class<?> resourceClass) {
        return (RequestOptions) super.d(resourceClass);
    }

    @Override
    public RequestOptions e(I0.a_2 diskCacheStrategy) {
        return (RequestOptions) super.e(diskCacheStrategy);
    }

    @Override
    public RequestOptions g(com.bumptech.glide.load.resource.bitmap.n_2 downsampleStrategy) {
        return (RequestOptions) super.g(downsampleStrategy);
    }

    @Override
    public RequestOptions T() {
        return (RequestOptions) super.T();
    }
}
