/*
 * Collects class names from each mapped jar or folder under the install directory, loads them
 * through one class loader over all existing locations, keeps the data classes, gives each a name
 * without its package and hands the sorted list to the subclass's write. Mappings must be added
 * before translate runs, and absentLocations is filled as it goes.
 */
package com.daltetra.dip.utils.j3ts;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.daltetra.dip.utils.DKULogger;

/**
 * Translates the data classes of this program's compiled classes (jars or class folders, under the
 * install directory) to another language. Data classes are the public, non-anonymous classes of
 * {@code com.daltetra} packages that are enums or carry public fields (the JSON bodies), outside of
 * Spring beans and controllers; when a mapping's source root exists, only the classes whose source is
 * there are kept (a jar may hold more than its module).
 */
public abstract class AbstractJavaTranslator {
    static DKULogger logger = DKULogger.getLogger("dku.j3ts");

    protected static class RootMapping {
        final String classLocation;
        final String sourceRoot;

        RootMapping(String classLocation, String sourceRoot) {
            this.classLocation = classLocation;
            this.sourceRoot = sourceRoot;
        }
    }

    protected final File installDir;
    protected final File outDir;
    protected final boolean verbose;
    /**
     * Order matters: it sets the class loader's search order and which mapping a duplicate class
     * name is checked against.
     */
    protected final List<RootMapping> mappings = new ArrayList<>();
    /** The listed class locations that do not exist, after {@link #translate()}. */
    public final List<String> absentLocations = new ArrayList<>();

    protected AbstractJavaTranslator(File installDir, File outDir, boolean verbose) {
        this.installDir = installDir;
        this.outDir = outDir;
        this.verbose = verbose;
    }

    /**
     * Classes from the location (a jar or a class folder, relative to the install dir), their sources
     * under sourceRoot. docSourceRoot names where doc comments would be read: they are not carried over.
     */
    public void addRootMapping(String classLocation, String sourceRoot, String docSourceRoot) {
        mappings.add(new RootMapping(classLocation, sourceRoot));
    }

    public void translate() throws Exception {
        List<URL> urls = new ArrayList<>();
        Map<String, RootMapping> classNames = new LinkedHashMap<>();
        for (RootMapping m : mappings) {
            File loc = new File(installDir, m.classLocation);
            if (!loc.exists()) {
                absentLocations.add(m.classLocation);
                continue;
            }
            urls.add(loc.toURI().toURL());
            // putIfAbsent means a class found in two locations is filtered against the source root
            // of the first mapping that lists it.
            for (String name : listClassNames(loc)) classNames.putIfAbsent(name, m);
        }
        if (!absentLocations.isEmpty()) logger.warn("Absent class locations, skipped: " + String.join(", ", absentLocations));
        // Some missing locations are tolerated with a warning, but a run where every location is
        // missing fails.
        if (urls.isEmpty()) throw new IllegalStateException("None of the class locations exists under " + installDir);

        // The loader stays open while write runs, because TSTranslator's generator resolves the
        // loaded classes through it; its parent is this class's own loader.
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), getClass().getClassLoader())) {
            List<Class<?>> classes = new ArrayList<>();
            for (Map.Entry<String, RootMapping> e : classNames.entrySet()) {
                Class<?> c = loadDataClass(loader, e.getKey(), e.getValue());
                if (c != null) classes.add(c);
            }
            // Sorting by full name makes the output and the handling of duplicate names
            // independent of jar entry order and file walk order.
            classes.sort(Comparator.comparing(Class::getName));
            if (verbose) classes.forEach(c -> logger.info("Translating " + c.getName()));
            Files.createDirectories(outDir.toPath());
            write(classes, translatedNames(classes));
            logger.info("Translated " + classes.size() + " classes to " + outDir);
        }
    }

    /** Writes the translation of the classes, each under its given name. */
    protected abstract void write(List<Class<?>> classes, Map<Class<?>, String> names) throws Exception;

    private List<String> listClassNames(File loc) throws IOException {
        List<String> paths = new ArrayList<>();
        if (loc.isDirectory()) {
            try (Stream<Path> s = Files.walk(loc.toPath())) {
                // Paths are made relative and given forward slashes, so folder files and jar
                // entries share the com/daltetra/... form.
                s.filter(Files::isRegularFile).forEach(p -> paths.add(loc.toPath().relativize(p).toString().replace(File.separatorChar, '/')));
            }
        } else {
            try (JarFile jar = new JarFile(loc)) {
                for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements();) paths.add(en.nextElement().getName());
            }
        }
        List<String> ret = new ArrayList<>();
        for (String p : paths) {
            // Drops names with a $ followed by a digit (anonymous and local classes such as
            // Foo$1), as well as module-info and package-info.
            if (p.endsWith(".class") && p.startsWith("com/daltetra/") && !p.matches(".*\\$\\d.*") && !p.endsWith("-info.class")) {
                ret.add(p.substring(0, p.length() - ".class".length()).replace('/', '.'));
            }
        }
        return ret;
    }

    private Class<?> loadDataClass(ClassLoader loader, String name, RootMapping m) {
        File srcRoot = new File(installDir, m.sourceRoot);
        if (srcRoot.isDirectory()) {
            // A nested class such as a.b.Outer$Inner is checked against a/b/Outer.java; when the
            // source root is absent, every class is kept.
            String topLevel = name.contains("$") ? name.substring(0, name.indexOf('$')) : name;
            if (!new File(srcRoot, topLevel.replace('.', '/') + ".java").isFile()) return null;
        }
        try {
            // initialize is false, so no static initializer runs during the scan.
            Class<?> c = Class.forName(name, false, loader);
            if (!Modifier.isPublic(c.getModifiers()) || c.isInterface() || c.isAnnotation() || c.isSynthetic()) return null;
            // Inner (non-static) member classes are skipped; static nested ones are kept.
            if (c.isMemberClass() && !Modifier.isStatic(c.getModifiers())) return null;
            for (Annotation a : c.getAnnotations()) {
                // Any annotation from a Spring package rules the class out, not only component or
                // controller ones.
                if (a.annotationType().getName().startsWith("org.springframework.")) return null;
            }
            if (c.isEnum()) return c;
            // Only declared fields count, so a subclass that adds no public instance field of its
            // own is dropped even when its parent has some.
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isPublic(mod) && !Modifier.isStatic(mod) && !Modifier.isTransient(mod)) return c;
            }
        } catch (Throwable e) {
            logger.debug("Not translated, cannot load " + name + ": " + e);
        }
        return null;
    }

    /**
     * Names without packages: the class path from its top-level class ("Outer$Inner" gives "OuterInner");
     * names that several classes would share get their last package element first.
     */
    private static Map<Class<?>, String> translatedNames(List<Class<?>> classes) {
        Map<String, Integer> counts = new HashMap<>();
        Map<Class<?>, String> ret = new LinkedHashMap<>();
        for (Class<?> c : classes) counts.merge(shortName(c), 1, Integer::sum);
        for (Class<?> c : classes) {
            String n = shortName(c);
            // com.daltetra.a.Item and com.daltetra.b.Item both give Item, so they become AItem and
            // BItem; a name no other class shares is kept as it is.
            if (counts.get(n) > 1) {
                String pkg = c.getPackageName().substring(c.getPackageName().lastIndexOf('.') + 1);
                n = Character.toUpperCase(pkg.charAt(0)) + pkg.substring(1) + n;
            }
            ret.put(c, n);
        }
        return ret;
    }

    private static String shortName(Class<?> c) {
        // Strips the package and its dot, then the $ signs, so com.daltetra.x.Outer$Inner gives
        // OuterInner.
        return c.getName().substring(c.getPackageName().length() + 1).replace("$", "");
    }
}
