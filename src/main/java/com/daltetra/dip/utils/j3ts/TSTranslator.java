/*
 * Configures typescript-generator to emit one TypeScript module from the data classes, following
 * Gson's field rules and using real enums. It first scans the foreign folders' .ts files for
 * exported names. A class whose translated name is exported there is mapped to that name and
 * imported instead of emitted, and the other classes keep the names the base class computed.
 */
package com.daltetra.dip.utils.j3ts;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import cz.habarta.typescript.generator.EnumMapping;
import cz.habarta.typescript.generator.Input;
import cz.habarta.typescript.generator.JsonLibrary;
import cz.habarta.typescript.generator.Logger;
import cz.habarta.typescript.generator.Output;
import cz.habarta.typescript.generator.Settings;
import cz.habarta.typescript.generator.TypeScriptFileType;
import cz.habarta.typescript.generator.TypeScriptGenerator;
import cz.habarta.typescript.generator.TypeScriptOutputKind;

/**
 * Writes the data classes as TypeScript interfaces and enums (the fields Gson writes) in one module,
 * {@code j2ts.ts} of the output folder. Types already exported by a foreign module (its generated
 * {@code .ts} files) are imported from it instead of being written again.
 */
public class TSTranslator extends AbstractJavaTranslator {
    /**
     * Matches export declarations such as export interface X, export declare class X or export
     * const enum X, and captures the name.
     */
    private static final Pattern EXPORTED = Pattern.compile("export\\s+(?:declare\\s+)?(?:interface|class|enum|type|const enum)\\s+(\\w+)");

    /**
     * Insertion-ordered, so when two modules export the same name, the module added first is the
     * one imported.
     */
    private final Map<File, String> foreignMappings = new LinkedHashMap<>();

    public TSTranslator(File installDir, File outDir, boolean verbose) {
        super(installDir, outDir, verbose);
    }

    /** The module importable as moduleName, whose generated sources are in folder. */
    public void addForeignMapping(File folder, String moduleName) {
        foreignMappings.put(folder, moduleName);
    }

    @Override
    protected void write(List<Class<?>> classes, Map<Class<?>, String> names) throws Exception {
        Settings settings = new Settings();
        settings.outputKind = TypeScriptOutputKind.module;
        settings.outputFileType = TypeScriptFileType.implementationFile;
        settings.jsonLibrary = JsonLibrary.gson;
        settings.mapEnum = EnumMapping.asEnum;
        settings.nonConstEnums = true;
        settings.noFileComment = true;
        settings.sortDeclarations = true;
        // The generator must resolve the classes and their field types through the loader that
        // loaded them, which translate keeps open during write.
        settings.classLoader = classes.isEmpty() ? getClass().getClassLoader() : classes.get(0).getClassLoader();
        // Types from these packages are left out of the output instead of being translated.
        settings.setExcludeFilter(null, Arrays.asList("com.google.**", "org.**", "jakarta.**", "javax.**", "java.io.**", "java.nio.**", "java.net.**"));
        // Gson JSON trees have no fixed shape, so they are typed as any; the map is a mutable copy
        // because foreign classes are added to it below.
        settings.customTypeMappings = new HashMap<>(Map.of("com.google.gson.JsonObject", "any", "com.google.gson.JsonElement", "any",
                "com.google.gson.JsonArray", "any[]"));

        Map<String, String> foreignTypes = foreignTypes();
        Map<String, List<String>> imports = new LinkedHashMap<>();
        List<Type> types = new ArrayList<>();
        Map<String, String> naming = new HashMap<>();
        for (Class<?> c : classes) {
            String name = names.get(c);
            String module = foreignTypes.get(name);
            if (module != null) {
                // Mapped to the bare name, so fields of emitted classes refer to the imported
                // type.
                settings.customTypeMappings.put(c.getName(), name);
                imports.computeIfAbsent(module, k -> new ArrayList<>()).add(name);
            } else {
                // Only these classes are given to the generator as input; the naming function
                // looks them up by full class name.
                naming.put(c.getName(), name);
                types.add(c);
            }
        }
        // Classes reached only through fields are named after their package too
        settings.customTypeNamingFunctionImpl = (className, simpleName) -> naming.getOrDefault(className,
                StringUtils.capitalize(StringUtils.substringAfterLast(StringUtils.substringBeforeLast(className, "."), ".")) + simpleName);
        settings.importDeclarations = new ArrayList<>();
        // Gives one line per module, such as import { A, B } from "mod", in the order the modules
        // were first met.
        imports.forEach((module, list) -> settings.importDeclarations.add("import { " + String.join(", ", list) + " } from \"" + module + "\""));

        // Set through a static method, so it affects every generator in the process.
        TypeScriptGenerator.setLogger(new Logger(verbose ? Logger.Level.Info : Logger.Level.Warning));
        new TypeScriptGenerator(settings).generateTypeScript(Input.from(types.toArray(new Type[0])), Output.to(new File(outDir, "j2ts.ts")));
    }

    /** The names the foreign modules export, with their module. */
    private Map<String, String> foreignTypes() throws IOException {
        Map<String, String> ret = new HashMap<>();
        for (Map.Entry<File, String> e : foreignMappings.entrySet()) {
            if (!e.getKey().isDirectory()) {
                logger.warn("Foreign module " + e.getValue() + " has no generated sources at " + e.getKey());
                continue;
            }
            // A sorted set, so the scan order does not depend on the order of the file walk.
            TreeSet<Path> files = new TreeSet<>();
            try (Stream<Path> s = Files.walk(e.getKey().toPath())) {
                // .d.ts declaration files match this suffix too.
                s.filter(p -> p.toString().endsWith(".ts")).forEach(files::add);
            }
            for (Path p : files) {
                Matcher m = EXPORTED.matcher(Files.readString(p, StandardCharsets.UTF_8));
                while (m.find()) ret.putIfAbsent(m.group(1), e.getValue());
            }
        }
        return ret;
    }
}
