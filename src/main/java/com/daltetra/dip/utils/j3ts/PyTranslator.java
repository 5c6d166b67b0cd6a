package com.daltetra.dip.utils.j3ts;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Writes the data classes as Python: enums as {@code str} enums, other classes as dataclasses of
 * their public fields (a translated superclass is kept as the base class), in {@code j2py.py} of the
 * output folder, which {@code __init__.py} re-exports.
 */
public class PyTranslator extends AbstractJavaTranslator {
    private static final Set<String> PY_KEYWORDS = Set.of("False", "None", "True", "and", "as", "assert", "async", "await",
            "break", "class", "continue", "def", "del", "elif", "else", "except", "finally", "for", "from", "global", "if",
            "import", "in", "is", "lambda", "nonlocal", "not", "or", "pass", "raise", "return", "try", "while", "with", "yield");

    public PyTranslator(File installDir, File outDir, boolean verbose) {
        super(installDir, outDir, verbose);
    }

    @Override
    protected void write(List<Class<?>> classes, Map<Class<?>, String> names) throws Exception {
        List<Class<?>> ordered = new ArrayList<>(classes);
        // Enums first, then base classes before the classes that extend them
        ordered.sort(Comparator.comparing((Class<?> c) -> c.isEnum() ? 0 : 1 + depth(c)));

        StringBuilder sb = new StringBuilder();
        sb.append("# Generated from this program's Java data classes by PyTranslator; do not edit.\n");
        sb.append("from dataclasses import dataclass\nfrom enum import Enum\nfrom typing import Any, Dict, List, Optional\n");
        for (Class<?> c : ordered) {
            sb.append("\n\n");
            if (c.isEnum()) {
                sb.append("class ").append(names.get(c)).append("(str, Enum):\n");
                for (Object constant : c.getEnumConstants()) {
                    String n = ((Enum<?>) constant).name();
                    sb.append("    ").append(pyName(n)).append(" = \"").append(n).append("\"\n");
                }
                if (c.getEnumConstants().length == 0) sb.append("    pass\n");
                continue;
            }
            String base = names.get(c.getSuperclass());
            sb.append("@dataclass\nclass ").append(names.get(c)).append(base != null ? "(" + base + ")" : "").append(":\n");
            sb.append("    \"\"\"").append(c.getName()).append("\"\"\"\n");
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (!Modifier.isPublic(mod) || Modifier.isStatic(mod) || Modifier.isTransient(mod)) continue;
                sb.append("    ").append(pyName(f.getName())).append(": ");
                Class<?> t = f.getType();
                if (t == boolean.class) {
                    sb.append("bool = False\n");
                } else if (t.isPrimitive()) {
                    sb.append(pyType(t, names)).append(" = 0\n");
                } else {
                    sb.append("Optional[").append(pyType(f.getGenericType(), names)).append("] = None\n");
                }
            }
        }
        Files.writeString(new File(outDir, "j2py.py").toPath(), sb.toString(), StandardCharsets.UTF_8);
        Files.writeString(new File(outDir, "__init__.py").toPath(), "from .j2py import *  # noqa: F401,F403\n", StandardCharsets.UTF_8);
    }

    private static int depth(Class<?> c) {
        int d = 0;
        for (Class<?> s = c.getSuperclass(); s != null; s = s.getSuperclass()) d++;
        return d;
    }

    private static String pyName(String name) {
        return PY_KEYWORDS.contains(name) ? name + "_" : name;
    }

    private static String pyType(Type type, Map<Class<?>, String> names) {
        if (type instanceof GenericArrayType) return "List[" + pyType(((GenericArrayType) type).getGenericComponentType(), names) + "]";
        if (type instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) type;
            Class<?> raw = (Class<?>) pt.getRawType();
            Type[] args = pt.getActualTypeArguments();
            if (Collection.class.isAssignableFrom(raw)) return "List[" + pyType(args[0], names) + "]";
            if (Map.class.isAssignableFrom(raw)) return "Dict[" + pyType(args[0], names) + ", " + pyType(args[1], names) + "]";
            return pyType(raw, names);
        }
        if (!(type instanceof Class)) return "Any";
        Class<?> c = (Class<?>) type;
        if (names.containsKey(c)) return "\"" + names.get(c) + "\"";
        if (c.isArray()) return "List[" + pyType(c.getComponentType(), names) + "]";
        if (c == String.class || c == char.class || c == Character.class) return "str";
        if (c == boolean.class || c == Boolean.class) return "bool";
        if (c == float.class || c == double.class || c == Float.class || c == Double.class) return "float";
        if (c.isPrimitive() || Number.class.isAssignableFrom(c)) return "int";
        if (Collection.class.isAssignableFrom(c)) return "List[Any]";
        if (Map.class.isAssignableFrom(c)) return "Dict[str, Any]";
        return "Any";
    }
}
