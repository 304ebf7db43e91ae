/*
 * Wraps a File as a Glide resource that returns that same file.
 */
package app.jalnetec;

import java.io.File;

import com.bumptech.glide.load.resource.SimpleResource;

public class FileResource extends SimpleResource {
  public FileResource(File file) {
    super(file);
  }
}
