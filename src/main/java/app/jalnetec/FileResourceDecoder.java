package app.jalnetec;

import java.io.File;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;

import com.bumptech.glide.load.engine.Resource;

/**
 * Accepts any File source and wraps it without reading its content; width, height and options are
 * ignored.
 */
public class FileResourceDecoder implements ResourceDecoder {
  /**
   * Return true if we can decode the source otherwise false.
   *
   * @param source  The unique identifier for the resource that should be decoded.
   * @param options The set of {@link Options}
   *                that specifies behavior that may affect whether or not the resource is decodable.
   */
  @Override
  public boolean handles(Object source, Options options) {
    // source must be a File; any other type fails with ClassCastException.
    return handlesFile((File) source, options);

  }

  /**
   * Returns a resource wrapping the given file.
   *
   * @param source  The unique identifier for the resource that should be decoded.
   * @param width   The width in pixels of the view or target the fetched data will be used in.
   * @param height  The height in pixels of the view or target the fetched data will be used in.
   * @param options The set of {@link Options}
   *                that may affect decoding behavior.
   */
  @Override
  public Resource decode(Object source, int width, int height, Options options) {
    return decodeFile((File) source, width, height, options);
  }

  public boolean handlesFile(File source, Options options) {
    // Every file is accepted, whatever the options.
    return true;
  }

  public Resource decodeFile(File source, int width, int height, Options options) {
    return new FileResource(source);
  }
}
