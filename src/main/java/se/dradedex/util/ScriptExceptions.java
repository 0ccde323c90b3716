package se.dradedex.util;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;

/**
 * Keeps an engine's current script file name (ScriptEngine.FILENAME, which engines put in their
 * error messages) right while script files run inside each other: push before running a file,
 * pop afterwards to restore the name of the file that included it.
 */
public class ScriptExceptions {
	/**
	 * Optional because ArrayDeque holds no nulls; empty marks that no file name was set. Weak keys
	 * let discarded engines be collected.
	 */
	private static final Map<ScriptEngine, Deque<Optional<Object>>> previous = new WeakHashMap<>();

	public static void pushFileName(File f, ScriptEngine engine) {
		synchronized (previous) {
			previous.computeIfAbsent(engine, e -> new ArrayDeque<>()).push(Optional.ofNullable(engine.get(ScriptEngine.FILENAME)));
		}
		engine.put(ScriptEngine.FILENAME, f.getPath());
	}

	public static void popFileName(ScriptEngine engine) {
		Optional<Object> name;
		synchronized (previous) {
			Deque<Optional<Object>> stack = previous.get(engine);
			// A pop without a matching push does nothing.
			if (stack == null || stack.isEmpty())
				return;
			name = stack.pop();
			// An empty stack is dropped so the map holds only engines with pushes pending.
			if (stack.isEmpty())
				previous.remove(engine);
		}
		if (name.isPresent())
			engine.put(ScriptEngine.FILENAME, name.get());
		else
			engine.getBindings(ScriptContext.ENGINE_SCOPE).remove(ScriptEngine.FILENAME);
	}
}
