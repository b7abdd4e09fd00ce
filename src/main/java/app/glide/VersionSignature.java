/*
 * Disk cache bytes come from value.toString() encoded with Key.CHARSET, while equals and hashCode
 * use value itself, so two unequal values that print alike share a disk key.
 */
package app.glide;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Preconditions;

import java.security.MessageDigest;

/** A {@link Key} whose identity is given by the wrapped object. */
public class VersionSignature implements Key {
  private Object value;
  
  public VersionSignature(Object value) {
    // A null value throws NullPointerException here, so later methods need no null checks.
    this.value = Preconditions.checkNotNull(value);
  }
  
  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest) {
    messageDigest.update(value.toString().getBytes(CHARSET));
  }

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
