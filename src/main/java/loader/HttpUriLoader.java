/*
 * Accepts Uri models with an http or https scheme and passes them on as UrlModel values built from
 * the Uri's string form. The work goes to the UrlModel-to-InputStream loader that the factory gets
 * from the MultiModelLoaderFactory, so fetching and timeouts are decided there.
 */
package loader;

import android.net.Uri;

import options.Options;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import model.ModelLoader;
import model.ModelLoaderFactory;
import model.MultiModelLoaderFactory;
import model.UrlModel;

/** Loads {@link InputStream}s from {@link Uri}s for http and https scheme {@link Uri}s. */
public class HttpUriLoader implements ModelLoader {
  /**
   * The lookup is exact, so a Uri with a null or unlisted scheme is rejected.
   */
  private static final Set SCHEMES =
      Collections.unmodifiableSet(
          new HashSet<String>(Arrays.asList("http","https")));
  private final ModelLoader urlLoader;

  public HttpUriLoader(ModelLoader urlLoader) {
    this.urlLoader = urlLoader;
  }


    @Override
    public boolean handles(Object model) {
     Uri uri = (Uri) model;
     return this.hasSupportedScheme(uri);
    }


    @Override
    public LoadData buildLoadData(Object model, int width, int height, Options options) {
        return buildLoadDataInternal((Uri)model, width, height, options);
    }


    public LoadData buildLoadDataInternal(Uri uri, int width, int height, Options options) {
    // Width, height and options pass through unchanged.
    return this.urlLoader.buildLoadData(new UrlModel(uri.toString()), width, height, options);
     }



     public  boolean hasSupportedScheme(Uri uri){
        return SCHEMES.contains(uri.getScheme());
     }



  /** Factory for loading {@link InputStream}s from http/https {@link Uri}s. */
  public static class Factory implements ModelLoaderFactory {
    @Override
      public ModelLoader build(MultiModelLoaderFactory multiFactory) {
      // The delegate is resolved once, when this loader is built.
      return new HttpUriLoader(multiFactory.buildModelLoader(UrlModel.class, InputStream.class));
    }


  }
}
