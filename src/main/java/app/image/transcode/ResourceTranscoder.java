/*
 * Contract for converting one resource into another, with load options available.
 */
package app.image.transcode;

import app.engine.Resource;
import app.load.Options;

public interface ResourceTranscoder {
    Resource transcode(Resource toTranscode, Options options);
}
