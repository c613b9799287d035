package se.belbezo.math.common;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;
import javax.tools.ToolProvider;

/**
 * Utility class for compiling java files.
 *
 *
 */
public class JavaModelCompiler {

    /**
     * Eager singleton. The compiler field is created on the first compile and then reused by every
     * later call.
     */
    private static JavaModelCompiler instance = new JavaModelCompiler();
    /**
     * Compiler instance.
     */
    public JavaCompiler compiler;
    /**
     * Read only by compile(File, List, File...). The other compile overloads pass no options, so
     * this flag has no effect there.
     */
    boolean debug;

    private JavaModelCompiler() {
    }
    //--------------------------------------------------------------------------

    public boolean isDebug() {
        return debug;
    }
    //--------------------------------------------------------------------------

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
    //--------------------------------------------------------------------------

    /**
     * Compiles an entire library, given a list of files.
     *
     * @param destDir The dir to store compiled java files in
     * @param classFile The jar containing the classes of the library
     * @param dummy not used
     * @param files
     * @throws SimulationException If compilation goes wrong
     */
    public void compile(File destDir, File classFile, boolean dummy, File... files) throws SimulationException {
        // dummy is never read. The classpath here is just classFile and the library jar, without
        // the JVM classpath the list-based overload adds.
        boolean success = true;
        StringWriter writer = new StringWriter();
        Throwable exception = null;
        try {
            if (compiler == null) {
                compiler = getCompiler();
            }
            StandardJavaFileManager fileManager = compiler.getStandardFileManager(null, null, null);

            fileManager.setLocation(StandardLocation.CLASS_OUTPUT, Arrays.asList(destDir));
            // Relative path, resolved against the process working directory, like
            // getBelbezoMathLibFile().
            fileManager.setLocation(StandardLocation.CLASS_PATH, Arrays.asList(classFile, new File("lib/faciliamathlib.jar")));

            Iterable<? extends JavaFileObject> compilationUnit
                    = fileManager.getJavaFileObjectsFromFiles(Arrays.asList(files));

            JavaCompiler.CompilationTask task = compiler.getTask(
                    writer,
                    fileManager,
                    null,
                    null,
                    null,
                    compilationUnit);
            // call() returns false when the sources fail to compile. The compiler output collected
            // in writer then becomes the exception message.
            success &= task.call();

            fileManager.close();
        } catch (Exception e) {
            exception = e;
            // Exceptions are printed, kept as the cause and turned into a failure, so callers only
            // ever see SimulationException.
            e.printStackTrace();
            success = false;
        }

        if (!success) {
            // When javac merely reports errors, exception is still null, and the message carries
            // the diagnostics.
            throw new SimulationException("Failed to compile:" + writer.toString(), exception);
        }
    }
    //--------------------------------------------------------------------------

    /**
     * Finds all Java class files in supplied dir.
     *
     * @param dir
     * @return
     */
    public List<File> findClassFiles(File dir) {
        return findFiles(dir, "class");
    }
    //--------------------------------------------------------------------------

    /**
     * Finds all Java source files in supplied dir.
     *
     * @param dir
     * @return
     */
    public List<File> findJavaFiles(File dir) {
        return findFiles(dir, "java");
    }
    //--------------------------------------------------------------------------

    /**
     * Finds all jar files in supplied dir.
     *
     * @param dir
     * @return
     */
    public List<File> findJarFiles(File dir) {
        return findFiles(dir, "jar");
    }
    //--------------------------------------------------------------------------

    public List<File> findFiles(File dir, String... extensions) {
        // Scans only the direct children of dir, not subdirectories. A missing or unreadable dir
        // makes listFiles return null, which yields an empty list.
        List<File> files = new ArrayList<File>();
        File[] allFiles = dir.listFiles();
        if (allFiles != null) {
            for (File file : allFiles) {
                if (file.isFile()) {
                    String name = file.getName();
                    String extension = null;
                    if (name.indexOf('.') > -1) {
                        // The extension is the text after the last dot and is compared
                        // case-sensitively: "a.tar.jar" gives "jar", while "Model.JAVA" does not
                        // match "java".
                        extension = name.substring(name.lastIndexOf('.') + 1);
                    }
                    if (extension != null) {
                        for (int i = 0; i < extensions.length; i++) {
                            if (extension.equals(extensions[i])) {
                                files.add(file);
                                break;
                            }
                        }
                    }
                }
            }
        }
        return files;
    }
    //--------------------------------------------------------------------------

    /**
     * Compiles an entire library, given a list of files. <br>
     * It is possible to compile a single file (the functionFile) - or the whole
     * dir - if functionFile is null.
     *
     * @param functionFile
     * @param libHome
     * @param targetDir
     * @throws SimulationException
     */
    public void compile(File functionFile, File libHome, File targetDir) throws SimulationException {
        // Wraps the single lib dir so the array overload handles it.
        compile(functionFile, new File[]{libHome}, targetDir);
    }
    //--------------------------------------------------------------------------

    public void compileDir(File dir, File[] libDirs) throws SimulationException {
        // Copied into an ArrayList because Arrays.asList is fixed-size and add would throw.
        List<File> allDirs = new ArrayList<File>(Arrays.asList(libDirs));
        allDirs.add(dir);
        File[] allFiles = allDirs.toArray(new File[allDirs.size()]);
        // dir serves as source dir, classpath entry and output dir, so class files land next to
        // the sources.
        compile(null, allFiles, dir);
    }
    //--------------------------------------------------------------------------

    /**
     * Compiles an entire library, given a list of files. <br>
     * It is possible to compile a single file (the functionFile) - or the whole
     * dir - if functionFile is null.
     *
     * @param functionFile The Java file to compile
     * @param libDirs The directories containing the library code
     * @param targetDir The directory to compile to
     * @throws SimulationException If something goes wrong
     */
    public void compile(File functionFile, File[] libDirs, File targetDir) throws SimulationException {
        // Sources are the top-level .java files of every lib dir. Each dir's jars and the dir
        // itself go onto the classpath.
        List<File> files = new ArrayList<File>();
        List<File> classPath = new ArrayList<File>();
        for (File libHome : libDirs) {
            files.addAll(findJavaFiles(libHome));
            classPath.addAll(findJarFiles(libHome));
            classPath.add(libHome);
        }
        // contains compares File paths as given, so the same file under a different path is not
        // recognised as already present.
        if (functionFile != null && !files.contains(functionFile)) {
            files.add(functionFile);
        }
        // The library jar is added after every lib dir and its jars.
        classPath.add(getBelbezoMathLibFile());
        compile(targetDir, classPath, files.toArray(new File[files.size()]));
    }
    //--------------------------------------------------------------------------

    /**
     * Loads a Java model from the supplied home directory given the supplied
     *
     * @param modelHome The home dir of the model - the model class itself is
     * assumed to either be located along side the libHomes dir or currently in
     * a jar file within the libDirs directory.
     * @param libHome The directory holding the library static methods and
     * functions used by the model itself
     * @param modelName The name of the class implementing the
     * se.belbezo.math.IModel interface.
     *
     * @return The newly created instance IModel implementation.
     *
     * @throws InstantiationException If something goes wrong
     * @throws IllegalAccessException If something goes wrong
     * @throws ClassNotFoundException If the model can not be found
     */
    public static synchronized Object loadModel(File modelHome, File libHome, String modelName)
            throws InstantiationException,
            IllegalAccessException, ClassNotFoundException, IOException {
        return loadModel(modelHome, new File[]{libHome}, modelName);
    }
    //--------------------------------------------------------------------------

    /**
     * Loads a Java model from the supplied home directory given the supplied
     *
     * @param modelHome The home dir of the model - the model class itself is
     * assumed to either be located along side the libHomes dir or currently in
     * a jar file within the libDirs directory.
     * @param libHomes The directories holding the library static methods and
     * functions used by the model itself. All jars in these dirs will be put on
     * the classpath.
     * @param modelName The name of the class implementing the IModel interface.
     *
     * @return The newly created instance IModel implementation.
     *
     * @throws InstantiationException If something goes wrong
     * @throws IllegalAccessException If something goes wrong
     * @throws ClassNotFoundException If the model can not be found
     */
    public static synchronized Object loadModel(File modelHome, File[] libHomes, String modelName)
            throws InstantiationException,
            IllegalAccessException, ClassNotFoundException, IOException {
        IClassLoaderFactory factory = new DefaultClassLoaderFactory();
        return loadModel(modelHome, libHomes, modelName, factory);
    }
    //--------------------------------------------------------------------------

    /**
     * Loads a Java model from the supplied home directory given the supplied
     *
     * @param modelHome The home dir of the model - the model class itself is
     * assumed to either be located along side the libHomes dir or currently in
     * a jar file within the libDirs directory.
     * @param libHomes The directories holding the library static methods and
     * functions used by the model itself. All jars in these dirs will be put on
     * the classpath.
     * @param modelName The name of the class implementing the IModel interface.
     * @param classLoaderFactory The factory to use to create the class loader
     *
     * @return The newly created instance IModel implementation.
     *
     * @throws InstantiationException If something goes wrong
     * @throws IllegalAccessException If something goes wrong
     * @throws ClassNotFoundException If the model can not be found
     */
    public static synchronized Object loadModel(File modelHome, File[] libHomes, String modelName, IClassLoaderFactory classLoaderFactory)
            throws InstantiationException,
            IllegalAccessException, ClassNotFoundException, IOException {
        // A Set drops jars repeated across overlapping lib dirs. HashSet order is unspecified, so
        // jar URLs come in no fixed order.
        Set<File> jars = new HashSet<File>();
        for (File libHome : libHomes) {
            jars.addAll(getInstance().findJarFiles(libHome));
        }

        List<URL> urlList = new ArrayList<URL>();
        // File.toURI adds a trailing slash only for a directory that exists at this moment. That
        // slash marks the URL as a directory for URLClassLoader.
        urlList.add(modelHome.toURI().toURL());
        for (int i = 0; i < libHomes.length; i++) {
            urlList.add(libHomes[i].toURI().toURL());
        }
        for (File jarFile : jars) {
            urlList.add(jarFile.toURI().toURL());
        }

        URL[] urls = urlList.toArray(new URL[urlList.size()]);
        // With this parent, the model's classes can resolve the interfaces of this library through
        // delegation.
        ClassLoader parent = JavaModelCompiler.class.getClassLoader();

        ClassLoader loader = classLoaderFactory.create(urls, parent);

        // The class needs an accessible no-arg constructor. Class.newInstance passes on any
        // exception that constructor throws, checked ones included.
        Object model = ((Class) loader.loadClass(modelName)).newInstance();
        loader = null; // not used anymore.
        return model;
    }
    //--------------------------------------------------------------------------

    public static File getBelbezoMathLibFile() {
        // Relative path, resolved against the process working directory.
        return new File("lib/faciliamathlib.jar");
    }

    /**
     * Compiles all files passed.
     *
     * @param destDir The destination dir of the compilation.
     * @param files
     * @throws SimulationException
     */
    public void compile(File destDir, File... files) throws SimulationException {
        // Only the library jar is added on top of the JVM classpath.
        compile(destDir, Arrays.asList(getBelbezoMathLibFile()), files);
    }
    //--------------------------------------------------------------------------

    /**
     * Compiles all files passed.
     *
     * @param destDir The destination dir of the compilation.
     * @param files
     * @throws SimulationException
     */
    public void compile(File destDir, List<File> classPath, File... files) throws SimulationException {
        boolean success = true;
        StringWriter writer = new StringWriter();
        Throwable cause = null;
        try {
            if (compiler == null) {
                compiler = getCompiler();
            }

            StandardJavaFileManager fileManager = compiler.getStandardFileManager(null, null, null);

            fileManager.setLocation(StandardLocation.CLASS_OUTPUT, Arrays.asList(destDir));

            // The JVM's own classpath comes first, followed by the caller's entries.
            String classyPath = System.getProperty("java.class.path");
            List<File> systemClassPath = new ArrayList<File>();
            for(String s : classyPath.split(File.pathSeparator)){
                systemClassPath.add(new File(s));
            }
            systemClassPath.addAll(classPath);

            fileManager.setLocation(StandardLocation.CLASS_PATH, systemClassPath);

            Iterable<? extends JavaFileObject> compilationUnit
                    = fileManager.getJavaFileObjectsFromFiles(Arrays.asList(files));
            List<String> options = null;
            // Set compilation options.
            if (isDebug()) {
                // -g keeps all debug information in the class files.
                options = Arrays.asList(new String[]{"-g"});   // pure debug.
            } else {
                // -nowarn keeps most warnings out of writer, whose text ends up in the exception
                // message.
                options = Arrays.asList(new String[]{"-g:none", "-nowarn", "-O"});  // no debug output, optimized.
            }
            JavaCompiler.CompilationTask task = compiler.getTask(
                    writer,
                    fileManager,
                    null,
                    options,
                    null,
                    compilationUnit);
            success &= task.call();

            fileManager.close();
        } catch (Exception e) {
            cause = e;
            e.printStackTrace();
            success = false;
        }

        if (!success) {
            throw new SimulationException("Failed to compile:"
                    + writer.toString(), cause);
        }
    }
    //--------------------------------------------------------------------------

    /**
     * Gets the current installed Java compiler. <br>
     * If the Java Compiler API is not available from the system - then the
     * javac tool class is instantiated directly.
     *
     * @return
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws ClassNotFoundException
     */
    public JavaCompiler getCompiler() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        // Returns null when the runtime has no compiler. The fallback then needs JavacTool
        // reachable from the context class loader, or ClassNotFoundException is thrown, which
        // compile wraps in SimulationException.
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null) { // no system compiler available - try to instantiate
            Class<?> compilerClass = Class.forName("com.sun.tools.javac.api.JavacTool", false, Thread.currentThread().getContextClassLoader());
            compiler = (JavaCompiler) compilerClass.newInstance();
        }
        return compiler;
    }
    //--------------------------------------------------------------------------

    public static JavaModelCompiler getInstance() {
        // Always the same instance, so its compiler and debug flag are shared by all callers.
        return instance;
    }
}
