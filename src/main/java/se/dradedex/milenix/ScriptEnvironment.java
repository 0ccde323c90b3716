package se.dradedex.milenix;

import java.io.File;
import java.net.URLClassLoader;
import java.util.Map;

import bsh.Interpreter;
import javafx.util.Pair;

/**
 * The script state of one skin (class loader, engines, compiled scripts, interpreter), kept so
 * that several projects made with the same skin can share it.
 */
class ScriptEnvironment {
	/**
	 * All fields are final, so a different skin needs a new environment rather than a changed one.
	 */
	final String skin;
	final URLClassLoader classLoader;
	final ScriptEnginePool scriptEnginePool;
	final Map<File, Pair<Long, javax.script.CompiledScript>> compiledScriptCache;
	final Interpreter interpreter;

	ScriptEnvironment(String skin, URLClassLoader classLoader, ScriptEnginePool scriptEnginePool,
			Map<File, Pair<Long, javax.script.CompiledScript>> compiledScriptCache, Interpreter interpreter) {
		this.skin = skin;
		this.classLoader = classLoader;
		this.scriptEnginePool = scriptEnginePool;
		this.compiledScriptCache = compiledScriptCache;
		this.interpreter = interpreter;
	}
}
