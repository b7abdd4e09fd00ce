package loader;

import options.Options;

import java.io.InputStream;
import java.net.URL;

import model.ModelLoader;
import model.ModelLoaderFactory;
import model.MultiModelLoaderFactory;
import model.UrlModel;

/** Loads {@link InputStream}s from {@link URL}s by delegating to a {@link ModelLoader}
 * for {@link UrlModel}s. */
public class UrlLoader implements ModelLoader {
  private final ModelLoader urlLoader;

  public UrlLoader(ModelLoader urlLoader) {
    this.urlLoader = urlLoader;
  }

    @Override
    public boolean handles(Object model) {
        return this.acceptsUrl((URL) model);
    }

    /**
     * Returns {@code true} so all {@link java.net.URL}s can be converted to {@link
     * UrlModel}s.
     */
    public boolean acceptsUrl(URL url) {
        return true;
    }


    @Override
    public LoadData buildLoadData(Object model, int width, int height, Options options) {
        return this.buildLoadDataInternal((URL)model, width, height, options);
    }

    public LoadData buildLoadDataInternal(URL url, int width, int height, Options options) {
        return this.urlLoader.buildLoadData(new UrlModel(url), width, height, options);
    }




/**
 * Factory for loading {@link InputStream}s from {@link URL}s.
 */
  public static class Factory implements ModelLoaderFactory {

        @Override
        public ModelLoader build(MultiModelLoaderFactory multiFactory) {
            return new UrlLoader(multiFactory.buildModelLoader(UrlModel.class, InputStream.class));
        }
    }
}
