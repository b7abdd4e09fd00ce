/*
 * Identity singleton: a() returns the given resource whatever the requested size, and b() adds
 * nothing to the MessageDigest.
 */
package q;

import android.content.Context;

import g.n_2;

import j.u_2;

import java.security.MessageDigest;

/** A transformation that returns the original resource. */
public final class b implements n_2 {

  private static final n_2 b = new b();

  private b() {}

  public static b c() {
    // The field is typed n_2 but holds only this class's sole instance, so the cast always
    // succeeds.
    return (b) b;
  }

  @Override
  public u_2 a(Context context, u_2 resource, int outWidth, int outHeight) {
    return resource;
  }

  @Override
  public void b(MessageDigest messageDigest) {
    // do nothing
  }
}
