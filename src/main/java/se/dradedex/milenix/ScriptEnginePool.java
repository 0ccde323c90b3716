package se.dradedex.milenix;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import bsh.Primitive;
import bsh.engine.BshScriptEngine;
import bsh.engine.BshScriptEngineFactory;

/**
 * One script engine per language, created on first use from a manager that sees the given class
 * loader (skin plugins and lib jars). BeanShell engines made by this manager also load script
 * classes through that loader.
 */
public class ScriptEnginePool {
	/**
	 * The binding key under which the BeanShell engine keeps its name space; LoaderBshEngine reads
	 * it to see whether the name space is new.
	 */
	private static final String BSH_NAMESPACE_KEY = "org_beanshell_engine_namespace";

	private final ClassLoader classLoader;
	private final ScriptEngineManager manager;
	private final Map<ScriptLanguage, ScriptEngine> engines = new HashMap<>();

	public ScriptEnginePool(ClassLoader classLoader) {
		this.classLoader = classLoader;
		manager = new ScriptEngineManager(classLoader);
		// The subclass factory is registered under every BeanShell name and extension. Registered
		// names take precedence over factories the manager discovers, so BeanShell lookups return
		// LoaderBshEngine.
		LoaderBshFactory factory = new LoaderBshFactory();
		for (String name : factory.getNames()) {
			manager.registerEngineName(name, factory);
		}
		for (String ext : factory.getExtensions()) {
			manager.registerEngineExtension(ext, factory);
		}
		net.milenix.script.GroovierScriptEngine.register(manager);
	}

	public ScriptEngineManager getScriptEngineManager() {
		return manager;
	}

	/** The pooled engine for the language, or null when no engine for it is installed. */
	public synchronized ScriptEngine get(ScriptLanguage language) {
		if (language == null) {
			return null;
		}
		// Only found engines are cached, so a language with no installed engine is looked up again
		// on every call.
		ScriptEngine engine = engines.get(language);
		if (engine == null) {
			engine = manager.getEngineByName(language.getLookupName());
			if (engine != null) {
				engines.put(language, engine);
			}
		}
		return engine;
	}

	/** The next get(BEANSHELL) returns a new BeanShell engine, without the old one's methods and imports. */
	public synchronized void resetBshEngine() {
		engines.remove(ScriptLanguage.BEANSHELL);
	}

	public synchronized void clearEngineVariables() {
		for (ScriptEngine engine : engines.values()) {
			// For BeanShell this also drops the name space key, so the next eval makes a new name
			// space and sets the class loader on it again.
			engine.getBindings(ScriptContext.ENGINE_SCOPE).clear();
		}
	}

	/** The engine's value of the variable, with BeanShell primitives unwrapped; null if unset. */
	public static Object getVar(String name, ScriptEngine engine) {
		return unwrap(engine.getBindings(ScriptContext.ENGINE_SCOPE).get(name));
	}

	static Object unwrap(Object value) {
		// VOID is BeanShell's value for an unset or void result and comes back as null, so callers
		// never see the marker.
		if (value == Primitive.VOID) {
			return null;
		}
		return value instanceof Primitive ? Primitive.unwrap(value) : value;
	}

	private class LoaderBshFactory extends BshScriptEngineFactory {
		@Override
		public ScriptEngine getScriptEngine() {
			return new LoaderBshEngine(this);
		}
	}

	/**
	 * BeanShell keeps its name space in the engine bindings and makes a new one when they are
	 * cleared, so the class loader is set again whenever the name space is new.
	 */
	private class LoaderBshEngine extends BshScriptEngine {
		private Object configured;

		LoaderBshEngine(BshScriptEngineFactory factory) {
			super(factory);
		}

		@Override
		public Object eval(String script, ScriptContext context) throws ScriptException {
			Object ns = context.getBindings(ScriptContext.ENGINE_SCOPE).get(BSH_NAMESPACE_KEY);
			// This is an identity test, not equals: a name space made after the bindings were
			// cleared is a new object and must be set up again.
			if (ns == null || ns != configured) {
				// A no-op statement makes the engine create its name space in these bindings
				// first. The class loader is then set on it, and the key read next refers to this
				// new name space.
				super.eval(";", context);
				getInterpreter().setClassLoader(classLoader);
				configured = context.getBindings(ScriptContext.ENGINE_SCOPE).get(BSH_NAMESPACE_KEY);
			}
			return super.eval(script, context);
		}
	}
}
