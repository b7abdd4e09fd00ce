package app.glide;

import e0.i_2;

import g.h_2;

import java.security.MessageDigest;

/** A {@link g.h_2} whose identity is given by the wrapped object. */
public class VersionSignature implements h_2 {
  private Object value;
  
  public VersionSignature(Object value) {
    this.value = i_2.d(value);
  }
  
  @Override
  public void b(MessageDigest messageDigest) {
    // The digest uses toString(). Values that are equal under equals must have the same text, or
    // cache keys diverge.
    messageDigest.update(value.toString().getBytes(h_2.a));
  }

  /**
   * Equality and hash both come from the wrapped value alone.
   */
  @Override
  public boolean equals(Object o) {
    if (o instanceof VersionSignature) {
      VersionSignature other = (VersionSignature) o;
      return value.equals(other.value);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

  @Override
  public String toString() {
    return "VersionSignature{object=" + value + '}';
  }
}
