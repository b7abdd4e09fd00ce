/*
 * create calls withDefaults, which builds a source from a fresh ImageSourceBuilder and passes it
 * through withSourceBuilder and withSource to setSource. Each step returns the builder so calls
 * can chain.
 */
package drawable;

import image.ImageSource;
import image.ImageSource.ImageSourceBuilder;

import request.RequestBuilder;

public final class DrawableRequestBuilder extends RequestBuilder<DrawableRequestBuilder> {

  public static DrawableRequestBuilder create() {
    return new DrawableRequestBuilder().withDefaults();
  }

  public DrawableRequestBuilder withDefaults() {
    ImageSourceBuilder builder = new ImageSourceBuilder();

    return this.withSourceBuilder(builder);
  }

  public DrawableRequestBuilder withSourceBuilder(ImageSourceBuilder builder) {
    return this.withSource(builder.build());
  }

  public DrawableRequestBuilder withSource(ImageSource source) {
    return this.setSource(source);
  }
}
