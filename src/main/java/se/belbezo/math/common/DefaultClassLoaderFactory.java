/*
 * Creates URLClassLoaders over the given URLs and parent, keeping the most recent one so close can
 * release it.
 */
package se.belbezo.math.common;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

public class DefaultClassLoaderFactory implements IClassLoaderFactory {

  private URLClassLoader loader;

  @Override
  public URLClassLoader create(URL[] urls, ClassLoader parent) {
    loader = new URLClassLoader(urls, parent);
    return loader;
  }

  /**
   * Closes only the loader from the latest create call; earlier loaders are not referenced here. A
   * second call does nothing because the field is cleared.
   */
  public void close() throws IOException {
    if (loader != null)
      loader.close();
    loader = null;
  }

}
