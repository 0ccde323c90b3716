package net.milenix.script;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.AbstractScriptEngine;
import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * A Groovy script engine that can remember the imports of earlier scripts, so that in the console
 * an import typed once holds for every later expression. It wraps the Groovy engine found on the
 * class path; register puts it in place of that engine in a manager.
 */
public class GroovierScriptEngine extends AbstractScriptEngine {

    private static final Pattern IMPORT = Pattern.compile("^\\s*(import\\s+(static\\s+)?[\\w.]+(\\.\\*)?(\\s+as\\s+\\w+)?)\\s*;?\\s*$", Pattern.MULTILINE);

    private final ScriptEngine groovy;
    private final ScriptEngineFactory factory;
    private boolean rememberImports;
    private final Set<String> imports = new LinkedHashSet<>();

    private GroovierScriptEngine(ScriptEngine groovy, ScriptEngineFactory factory) {
        this.groovy = groovy;
        this.factory = factory;
        setContext(groovy.getContext());
    }

    /**
     * Makes the manager hand out this engine for Groovy, when a Groovy engine is installed.
     */
    public static void register(ScriptEngineManager manager) {
        for (ScriptEngineFactory f : manager.getEngineFactories()) {
            if (f.getNames().contains("groovy") && !(f instanceof Factory)) {
                Factory wrapper = new Factory(f);
                f.getNames().forEach(name -> manager.registerEngineName(name, wrapper));
                f.getExtensions().forEach(ext -> manager.registerEngineExtension(ext, wrapper));
                f.getMimeTypes().forEach(type -> manager.registerEngineMimeType(type, wrapper));
                return;
            }
        }
    }

    /**
     * When on, import statements of scripts that ran without error are added to later scripts.
     */
    public void setRememberImports(boolean rememberImports) {
        this.rememberImports = rememberImports;
    }

    @Override
    public Object eval(String script, ScriptContext context) throws ScriptException {
        String full = script;
        if (rememberImports && !imports.isEmpty()) {
            // On the script's first line, so line numbers in error messages stay right.
            full = String.join("; ", imports) + "; " + script;
        }
        Object result = groovy.eval(full, context);
        if (rememberImports) {
            Matcher m = IMPORT.matcher(script);
            while (m.find()) {
                imports.add(m.group(1).replaceAll("\\s+", " "));
            }
        }
        return result;
    }

    @Override
    public Object eval(Reader reader, ScriptContext context) throws ScriptException {
        StringWriter sw = new StringWriter();
        try {
            reader.transferTo(sw);
        } catch (IOException ex) {
            throw new ScriptException(ex);
        }
        return eval(sw.toString(), context);
    }

    @Override
    public Bindings createBindings() {
        return groovy.createBindings();
    }

    @Override
    public ScriptEngineFactory getFactory() {
        return factory;
    }

    private static class Factory implements ScriptEngineFactory {
        private final ScriptEngineFactory groovyFactory;

        Factory(ScriptEngineFactory groovyFactory) {
            this.groovyFactory = groovyFactory;
        }

        @Override
        public ScriptEngine getScriptEngine() {
            return new GroovierScriptEngine(groovyFactory.getScriptEngine(), this);
        }

        @Override
        public String getEngineName() {
            return groovyFactory.getEngineName();
        }

        @Override
        public String getEngineVersion() {
            return groovyFactory.getEngineVersion();
        }

        @Override
        public List<String> getExtensions() {
            return groovyFactory.getExtensions();
        }

        @Override
        public List<String> getMimeTypes() {
            return groovyFactory.getMimeTypes();
        }

        @Override
        public List<String> getNames() {
            return groovyFactory.getNames();
        }

        @Override
        public String getLanguageName() {
            return groovyFactory.getLanguageName();
        }

        @Override
        public String getLanguageVersion() {
            return groovyFactory.getLanguageVersion();
        }

        @Override
        public Object getParameter(String key) {
            return groovyFactory.getParameter(key);
        }

        @Override
        public String getMethodCallSyntax(String obj, String m, String... args) {
            return groovyFactory.getMethodCallSyntax(obj, m, args);
        }

        @Override
        public String getOutputStatement(String toDisplay) {
            return groovyFactory.getOutputStatement(toDisplay);
        }

        @Override
        public String getProgram(String... statements) {
            return groovyFactory.getProgram(statements);
        }
    }
}
