package se.belbezo.math.common;

import java.net.URL;

/**
 * loadModel passes URLs in this order: model home, then lib dirs, then jars. parent is the loader
 * of JavaModelCompiler.
 */
public interface IClassLoaderFactory {

    /**
     * Factory method - should return a new class loader instance.
     *
     * @param urls
     * @param parent
     * @return
     */
    public ClassLoader create(URL[] urls, ClassLoader parent);
}
