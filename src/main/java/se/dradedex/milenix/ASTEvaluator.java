package se.dradedex.milenix;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import se.dradedex.util.Scope;

/**
 * The evaluation context of an AST: the album engine, the script language and a stack of entered
 * variable scopes. Entering a scope binds its own variables in the language's pooled script
 * engine; exiting restores the values of the scope that is then on top.
 */
public class ASTEvaluator {
	private final AlbumBean engine;
	private final ScriptLanguage language;
	/**
	 * The innermost scope is at the head; push, peek and iteration all start there.
	 */
	private final Deque<Scope> scopes = new ArrayDeque<>();
	/**
	 * Looked at only by getVar, after the engine bindings and the entered scopes.
	 */
	private Scope currentFolderScope;

	/** An evaluator in the engine's script language, with the globals entered. */
	public ASTEvaluator(AlbumBean engine, Scope globals) {
		// The language is fixed here, so a later change of the engine's language does not reach
		// this evaluator.
		this(engine, engine.getScriptLanguage());
		enterScope(globals);
	}

	public ASTEvaluator(AlbumBean engine, ScriptLanguage language) {
		this.engine = engine;
		this.language = language;
	}

	public AlbumBean getAlbumEngine() {
		return engine;
	}

	public ScriptLanguage getScriptLanguage() {
		return language;
	}

	/** The objects of the folder being made. */
	public AlbumObject[] getCurrentObjects() {
		// An empty array instead of null, so callers can loop without a check.
		return engine.currentObjects != null ? engine.currentObjects : new AlbumObject[0];
	}

	/** The innermost entered scope, or an empty one when none is entered. */
	public Scope getScope() {
		Scope top = scopes.peek();
		// The empty scope is new on every call, so values put into it are not kept.
		return top != null ? top : new Scope();
	}

	public void enterScope(Scope scope) {
		// Pushed before binding, so the new scope is already on top when its variables reach the
		// engine.
		scopes.push(scope);
		ScriptEngine se = getScriptEngine();
		// With no engine for this language only the stack changes.
		if (se != null) {
			AlbumBean.pushVars(scope, se);
		}
	}

	/**
	 * Leaves the scope (normally the innermost one). Its variables get back the values they have
	 * in the scope then innermost, or are unbound.
	 */
	public void exitScope(Scope scope) {
		// By identity: Scope.equals compares contents
		for (Iterator<Scope> it = scopes.iterator(); it.hasNext();) {
			// The deque iterates from the innermost scope, so the innermost entry of a scope
			// entered twice is removed. A scope not on the stack is left alone, but its variables
			// are still restored below.
			if (it.next() == scope) {
				it.remove();
				break;
			}
		}
		ScriptEngine se = getScriptEngine();
		if (se != null) {
			// A temporary scope holding the left scope's own variables, with the new top as outer,
			// tells popVars what each name goes back to.
			AlbumBean.popVars(new Scope(scope.getMap(), scopes.peek()), se);
		}
	}

	/** The variables of the folder being made, looked at last by getVar. */
	public void setCurrentFolderScope(Scope scope) {
		currentFolderScope = scope;
	}

	/**
	 * The value of a variable as scripts see it (set by scripts or by entered scopes), else as the
	 * entered scopes hold it, else from the current folder. BeanShell primitives are unwrapped.
	 */
	public Object getVar(String name) {
		ScriptEngine se = getScriptEngine();
		if (se != null) {
			Bindings b = se.getBindings(ScriptContext.ENGINE_SCOPE);
			// containsKey tells a binding set to null from a missing one.
			if (b.containsKey(name)) {
				return ScriptEnginePool.unwrap(b.get(name));
			}
		}
		// Innermost scope first, so the nearest definition wins.
		for (Scope s : scopes) {
			if (s.containsKey(name)) {
				return s.getUnwrapped(name);
			}
		}
		// Null when the name is found nowhere, or when no folder scope is set.
		return currentFolderScope != null ? currentFolderScope.getUnwrapped(name) : null;
	}

	/** Evaluates script code in this evaluator's language and returns the unwrapped result. */
	public Object eval(String code) throws ScriptException {
		ScriptEngine se = getScriptEngine();
		if (se == null) {
			// The pool returns no engine when the language has none installed.
			throw new ScriptException("No script engine installed for " + language);
		}
		return ScriptEnginePool.unwrap(engine.doProcessExpression(code, se));
	}

	private ScriptEngine getScriptEngine() {
		// The pool is null after unloadCurrentSkin; initInterpreter builds a new one on demand.
		if (engine.scriptEnginePool == null) {
			engine.initInterpreter();
		}
		// May return null; callers check before binding.
		return engine.scriptEnginePool.get(language);
	}
}
