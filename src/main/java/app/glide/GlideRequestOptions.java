/*
 * Final subclass of g_2 that overrides many of its chainable methods only to call super and cast
 * the result to GlideRequestOptions, so a chain started here keeps the subtype. It adds no state
 * and no logic of its own. GlideRequests.t wraps plain g_2 options into this type through a, while
 * GlideAppModule passes plain g_2 objects.
 */
package app.glide;

import a0.g_2;

import android.graphics.drawable.Drawable;

import g.h_2;
import g.j_2;
import g.n_2;

import j.i_2;

import r.k_2;

public final class GlideRequestOptions extends g_2 {
    @Override
    public final GlideRequestOptions c() {
        return (GlideRequestOptions) super.c();
    }

    @Override
    public final GlideRequestOptions g() {
        return (GlideRequestOptions) super.g();
    }

    @Override
    public final GlideRequestOptions i() {
        return (GlideRequestOptions) super.i();
    }

    @Override
    public final GlideRequestOptions clone() {
        // The cast throws ClassCastException if g_2's clone returns another class. The same holds
        // for every override in this class.
        return (GlideRequestOptions) super.clone();
    }

    @Override
    public final GlideRequestOptions k(Class resourceClass) {
        return (GlideRequestOptions) super.k(resourceClass);
    }

    @Override
    public final GlideRequestOptions n(i_2 strategy) {
        return (GlideRequestOptions) super.n(strategy);
    }

    @Override
    public final GlideRequestOptions p() {
        return (GlideRequestOptions) super.p();
    }

    @Override
    public final GlideRequestOptions q(k_2 strategy) {
        return (GlideRequestOptions) super.q(strategy);
    }

    @Override
    public final GlideRequestOptions r(Drawable drawable) {
        return (GlideRequestOptions) super.r(drawable);
    }

    @Override
    public final GlideRequestOptions s(g.b format) {
        return (GlideRequestOptions) super.s(format);
    }

    @Override
    public final GlideRequestOptions Z() {
        return (GlideRequestOptions) super.Z();
    }

    @Override
    public final GlideRequestOptions b0() {
        return (GlideRequestOptions) super.b0();
    }

    @Override
    public final GlideRequestOptions c0() {
        return (GlideRequestOptions) super.c0();
    }

    @Override
    public final GlideRequestOptions d0() {
        return (GlideRequestOptions) super.d0();
    }

    @Override
    public final GlideRequestOptions g0(int size) {
        return (GlideRequestOptions) super.g0(size);
    }

    @Override
    public final GlideRequestOptions h0(int width, int height) {
        // Width and height go to super unchanged, and no checks are made on them here.
        return (GlideRequestOptions) super.h0(width, height);
    }

    @Override
    public final GlideRequestOptions i0(Drawable drawable) {
        return (GlideRequestOptions) super.i0(drawable);
    }

    @Override
    public final GlideRequestOptions j0(d.i_2 priority) {
        return (GlideRequestOptions) super.j0(priority);
    }

    @Override
    public final GlideRequestOptions n0(j_2 option, Object value) {
        return (GlideRequestOptions) super.n0(option, value);
    }

    @Override
    public final GlideRequestOptions o0(h_2 signature) {
        return (GlideRequestOptions) super.o0(signature);
    }

    @Override
    public final GlideRequestOptions q0(float multiplier) {
        return (GlideRequestOptions) super.q0(multiplier);
    }

    @Override
    public final GlideRequestOptions r0(boolean skip) {
        return (GlideRequestOptions) super.r0(skip);
    }

    @Override
    public final GlideRequestOptions s0(n_2 transformation) {
        return (GlideRequestOptions) super.s0(transformation);
    }

    @Override
    public final GlideRequestOptions w0(n_2... transformations) {
        // The varargs array is passed to super as it is.
        return (GlideRequestOptions) super.w0(transformations);
    }

    @Override
    public final GlideRequestOptions x0(boolean enabled) {
        return (GlideRequestOptions) super.x0(enabled);
    }

    @Override
    public final GlideRequestOptions a(g_2 other) {
        // GlideRequests.t calls this on a new instance with a plain g_2 argument and stores the
        // object it returns.
        return (GlideRequestOptions) super.a(other);
    }

    @Override
    public final GlideRequestOptions b() {
        return (GlideRequestOptions) super.b();
    }
}
