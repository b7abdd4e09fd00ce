/*
 * Turns UrlModel values into LoadData backed by an HttpFetcher, with a timeout taken from the
 * TIMEOUT option, which defaults to 2500. Loaders from one Factory share a ModelCache, so equal
 * models resolve to the first instance stored.
 */
package loader;

import options.Option;
import options.Options;

import model.ModelCache;
import model.ModelLoader;
import model.ModelLoaderFactory;
import model.MultiModelLoaderFactory;
import model.UrlModel;

import fetcher.HttpFetcher;

/** A simple model loader for loading data for {@link UrlModel}s. */
public class GlideUrlModelLoader implements ModelLoader {
    public static final Option TIMEOUT =
      Option.create("com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout",2500);



  private final ModelCache modelCache;

  public GlideUrlModelLoader(ModelCache modelCache) {
    this.modelCache = modelCache;
  }

    @Override
    public boolean handles(Object model) {
        // A model that is not a UrlModel throws ClassCastException here; every UrlModel is
        // accepted.
        UrlModel urlModel = (UrlModel)model;
        return this.acceptsModel(urlModel);
    }

    public boolean acceptsModel(UrlModel model) {
        return true;
    }


    @Override
    public LoadData buildLoadData(Object model, int width, int height, Options options) {
        return buildLoadDataInternal((UrlModel) model, width, height, options);
    }


    public LoadData buildLoadDataInternal(UrlModel model, int width, int height, Options options) {
        UrlModel resolved = model;
        if (modelCache != null) {
            // The cache key ignores width and height by always using 0 and 0. A miss stores the
            // model as its own value, so later equal models return this instance.
            resolved = (UrlModel) modelCache.get(model, 0, 0);
            if (resolved == null) {
                modelCache.put(model, 0, 0, model);
                resolved = model;
            }
        }

        int timeout = (Integer) options.get(TIMEOUT);
        return new LoadData(resolved, new HttpFetcher(resolved, timeout));
    }






    /** Factory for {@link GlideUrlModelLoader}s sharing one model cache. */
  public static class Factory implements ModelLoaderFactory {
    /**
     * One cache per factory, shared by every loader it builds.
     */
    private final ModelCache modelCache = new ModelCache(500L);

        @Override
        public ModelLoader build(MultiModelLoaderFactory multiFactory) {
            return new GlideUrlModelLoader(this.modelCache);
        }
    }



}
