/*
 * Subclass of m_2 that narrows return types to GlideRequest, keeps its stored options as
 * GlideRequestOptions, and builds GlideRequest objects.
 */
package app.glide;

import a0.g_2;

import android.content.Context;
import android.net.Uri;

import d.e_2;
import d.m_2;

import java.io.File;

import x.h_2;

public class GlideRequests extends m_2 {
  public GlideRequests(e_2 glide, h_2 lifecycle, x.m_2 treeNode, Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  @Override
  public GlideRequest p(Uri uri) {
    return (GlideRequest) super.p(uri);
  }

  @Override
  public GlideRequest q(File file) {
    return (GlideRequest) super.q(file);
  }

  @Override
  public GlideRequest h() {
    return (GlideRequest) super.h();
  }

  @Override
  public GlideRequest i() {
    return (GlideRequest) super.i();
  }

  @Override
  protected void t(g_2 requestOptions) {
    // Arguments of another type are wrapped in a new GlideRequestOptions through a before they
    // reach super, so later casts to that type hold.
    if (requestOptions instanceof GlideRequestOptions) {
      super.t(requestOptions);
    } else {
      super.t(new GlideRequestOptions().a(requestOptions));
    }
  }

  @Override
  public GlideRequest b(Class resourceClass) {
    // Uses the inherited fields b and f, with this object as the request manager.
    return new GlideRequest(b, this, resourceClass, f);
  }
}
