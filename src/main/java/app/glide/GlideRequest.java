/*
 * Subclass of l_2 whose overrides only call the superclass and cast the result to GlideRequest, so
 * chained calls keep this type. Any logic lives in l_2.
 */
package app.glide;

import a0.f_2;
import a0.g_2;

import android.content.Context;
import android.net.Uri;

import d.e_2;
import d.l_2;
import d.m_2;
import d.n_2;

import java.io.File;

public class GlideRequest extends l_2 {

  /**
   * Package-private: GlideRequests.b creates instances and passes itself as the request manager.
   */
  GlideRequest(e_2 glide, m_2 requestManager, Class transcodeClass,
      Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  @Override
  public GlideRequest a(f_2 other) {
    return (GlideRequest) super.a(other);
  }

  @Override
  public GlideRequest b(g_2 other) {
    return (GlideRequest) super.b(other);
  }

  @Override
  public GlideRequest clone() {
    // Here and in every other override, the cast throws ClassCastException if the superclass
    // returns an object of another class.
    return (GlideRequest) super.clone();
  }

  @Override
  public GlideRequest q(f_2 requestOptions) {
    return (GlideRequest) super.q(requestOptions);
  }

  @Override
  public GlideRequest r(Uri resourceUri) {
    return (GlideRequest) super.r(resourceUri);
  }

  @Override
  public GlideRequest s(File file) {
    return (GlideRequest) super.s(file);
  }

  @Override
  public GlideRequest t(Object model) {
    return (GlideRequest) super.t(model);
  }

  @Override
  public GlideRequest u(String url) {
    return (GlideRequest) super.u(url);
  }

  @Override
  public GlideRequest B(n_2 transitionOptions) {
    return (GlideRequest) super.B(transitionOptions);
  }
}
