/*
 * Subclass of RequestBuilder in which every override calls the superclass method of the same name
 * and casts the result back to GlideRequest, so chained calls keep this type instead of widening
 * to RequestBuilder. No override adds state or behaviour of its own. GlideRequests.i creates
 * instances and passes its own manager to the constructor.
 */
package app.core2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import app.core2.RequestBuilder;
import app.core2.RequestManager;

public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    /**
     * Package-private, so code outside app.core2 obtains instances only through classes in this
     * package, such as GlideRequests.
     */
    GlideRequest(com.bumptech.glide.c_2 glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public GlideRequest<TranscodeType> q0(W0.f_2<TranscodeType> requestListener) {
        // Generic arguments are erased, so each cast is checked only against the raw GlideRequest
        // class at runtime. It succeeds only when the superclass hands back a GlideRequest;
        // otherwise it throws ClassCastException.
        return (GlideRequest<TranscodeType>) super.q0(requestListener);
    }

    @Override
    public GlideRequest<TranscodeType> a(W0.a_2<?> options) {
        return (GlideRequest<TranscodeType>) super.a(options);
    }

    @Override
    public GlideRequest<TranscodeType> clone() {
        // The copy has the runtime class of this object only if the superclass clone preserves it,
        // and the cast depends on that.
        return (GlideRequest<TranscodeType>) super.clone();
    }

    @Override
    public GlideRequest<TranscodeType> d(Class<?> resourceClass) {
        return (GlideRequest<TranscodeType>) super.d(resourceClass);
    }

    @Override
    public GlideRequest<TranscodeType> e(I0.a_2 diskCacheStrategy) {
        return (GlideRequest<TranscodeType>) super.e(diskCacheStrategy);
    }

    @Override
    public GlideRequest<TranscodeType> g(com.bumptech.glide.load.resource.bitmap.n_2 downsampleStrategy) {
        return (GlideRequest<TranscodeType>) super.g(downsampleStrategy);
    }

    /**
     * Overrides must match the superclass parameter types exactly; a changed type would create an
     * overload, which the Override annotation rejects at compile time.
     */
    @Override
    public GlideRequest<TranscodeType> E0(Integer resourceId) {
        return (GlideRequest<TranscodeType>) super.E0(resourceId);
    }

    @Override
    public GlideRequest<TranscodeType> F0(Object model) {
        return (GlideRequest<TranscodeType>) super.F0(model);
    }

    @Override
    public GlideRequest<TranscodeType> G0(String string) {
        return (GlideRequest<TranscodeType>) super.G0(string);
    }

    @Override
    public GlideRequest<TranscodeType> T() {
        return (GlideRequest<TranscodeType>) super.T();
    }

    @Override
    public GlideRequest<TranscodeType> U() {
        return (GlideRequest<TranscodeType>) super.U();
    }

    @Override
    public GlideRequest<TranscodeType> V() {
        return (GlideRequest<TranscodeType>) super.V();
    }

    @Override
    public GlideRequest<TranscodeType> W() {
        return (GlideRequest<TranscodeType>) super.W();
    }

    /**
     * Only the return type differs from the superclass; both int arguments pass through unchanged.
     */
    @Override
    public GlideRequest<TranscodeType> Z(int overrideWidth, int overrideHeight) {
        return (GlideRequest<TranscodeType>) super.Z(overrideWidth, overrideHeight);
    }

    @Override
    public GlideRequest<TranscodeType> a0(int priority) {
        return (GlideRequest<TranscodeType>) super.a0(priority);
    }

    @Override
    public GlideRequest<TranscodeType> b0(com.bumptech.glide.h_2 priority) {
        return (GlideRequest<TranscodeType>) super.b0(priority);
    }

    /**
     * The type parameter Y ties the value to the option's type argument at compile time.
     */
    @Override
    public <Y> GlideRequest<TranscodeType> g0(G0.f_2<Y> option, Y value) {
        return (GlideRequest<TranscodeType>) super.g0(option, value);
    }

    @Override
    public GlideRequest<TranscodeType> h0(G0.e_2 key) {
        return (GlideRequest<TranscodeType>) super.h0(key);
    }

    @Override
    public GlideRequest<TranscodeType> i0(float sizeMultiplier) {
        return (GlideRequest<TranscodeType>) super.i0(sizeMultiplier);
    }

    @Override
    public GlideRequest<TranscodeType> j0(boolean skipMemoryCache) {
        return (GlideRequest<TranscodeType>) super.j0(skipMemoryCache);
    }

    @Override
    public GlideRequest<TranscodeType> k0(Resources.Theme theme) {
        return (GlideRequest<TranscodeType>) super.k0(theme);
    }

    @Override
    public GlideRequest<TranscodeType> l0(G0.k_2<Bitmap> transformation) {
        return (GlideRequest<TranscodeType>) super.l0(transformation);
    }

    @Override
    public GlideRequest<TranscodeType> p0(boolean isTransformationRequired) {
        return (GlideRequest<TranscodeType>) super.p0(isTransformationRequired);
    }
}
