/*
 * Moves values between the first form of a JavaFX WebEngine page and a name-keyed map: getMap
 * reads the controls into the map, and syncUI writes map entries back into the controls. The DOM
 * is reached only on the FX application thread. Each public method does its work directly when
 * already on that thread; otherwise FXWorker queues it there and blocks until it ends. An
 * IOException from the work reaches the caller unchanged, and any other exception is wrapped in
 * RuntimeException.
 */
package se.dradedex.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.scene.web.WebEngine;

import netscape.javascript.JSObject;

/**
 * Bind form data to a structure
 */
public class WebBinder {

	public static Map<String, Object> getMap(WebEngine engine) throws IOException {
		return getMap(engine, new HashMap<>());
	}

	public static Map<String, Object> getMap(WebEngine engine, Map<String, Object> vars) throws IOException {
		// Running directly here is needed because waiting on the FX thread for a task queued to
		// that same thread would never return.
		if (Platform.isFxApplicationThread()) {
			return doGetMap(engine, vars);
		} else {
			try {
				return new FXWorker<Map<String, Object>>().invokeAndWait(() -> doGetMap(engine, vars));
			} catch (Exception ex) {
				if (ex instanceof IOException)
					throw (IOException) ex;
				else
					throw new RuntimeException(ex);
			}
		}
	}

	private static JSObject getForm(WebEngine engine) throws IOException {
		Object o = engine.executeScript("document.forms[0]");
		// A page without a form yields a non-JSObject result, which is reported as IOException.
		if (o instanceof JSObject) {
			return (JSObject) o;
		} else {
			throw new IOException("Skin user interface missing <form> tag");
		}
	}

	private static Map<String, Object> doGetMap(WebEngine engine, Map<String, Object> vars) throws IOException {
		JSObject form = getForm(engine);
		JSObject elements = (JSObject) form.getMember("elements");
		Integer length = (Integer) elements.getMember("length");
		for (int i = 0; i < length; i++) {
			JSObject control = (JSObject) elements.call("item", i);
			String name = (String) control.getMember("name");
			String type = (String) control.getMember("type");
			if (name == null || name.length() == 0)
				continue;
			if (type == null)
				continue;

			// Entries go into the given map in form order, so a later control with the same name
			// overwrites an earlier one. Radio buttons write only when checked, so the chosen
			// value of a group is kept.
			switch (type) {
				case "checkbox":
					vars.put(name, control.getMember("checked"));
					break;
				case "radio":
					if (Boolean.TRUE.equals(control.getMember("checked")))
						vars.put(name, control.getMember("value"));
					break;
				default:
					vars.put(name, control.getMember("value"));
					break;
			}
		}
		return vars;
	}


	public static void syncUI(Map<String, Object> vars, WebEngine engine) throws IOException {
		if (Platform.isFxApplicationThread()) {
			doSyncUI(vars, engine);
		} else {
			try {
				new FXWorker<Void>().invokeAndWait(() -> {
					doSyncUI(vars, engine);
					return null;
				});
			} catch (Exception ex) {
				if (ex instanceof IOException)
					throw (IOException) ex;
				else
					throw new RuntimeException(ex);
			}
		}
	}

	private static void doSyncUI(Map<String, Object> vars, WebEngine engine) throws IOException {
		JSObject form = getForm(engine);
		JSObject elements = (JSObject) form.getMember("elements");
		Integer length = (Integer) elements.getMember("length");
		for (Map.Entry<String, Object> e : vars.entrySet()) {
			Object name = e.getKey();
			Object value = e.getValue();

			// Map entries with no control of that name are skipped.
			JSObject control = (JSObject) elements.call("namedItem", name);
			if (control == null)
				continue;
			String type = (String) control.getMember("type");
			Object before = null, after = null;
			switch (type) {
				case "checkbox":
					before = control.getMember("checked");
					control.setMember("checked", value);
					after = control.getMember("checked");
					break;
				case "file":
					break;
				default:
					before = control.getMember("value");
					control.setMember("value", value);
					after = control.getMember("value");
					break;
			}
			
			// A change event fires only when reading the property back shows a new value, so page
			// scripts react only to real updates.
			if (after != null && !after.equals(before))
				control.call("dispatchEvent", engine.executeScript("new Event('change')"));

		}
	}

	
	/**
	 * Helper class for running code on the JavaFX thread and waiting for the result.
	 */
	private static class FXWorker<V> {
		private Exception ex;
		private V ret;
		private CountDownLatch workerLatch;

		/**
		 * Each call gets a new latch; ret and ex are written on the FX thread and read only after
		 * await returns, and the latch orders the write before the read.
		 */
		public V invokeAndWait(Callable<V> callable) throws Exception {
			// Prepare for the worker
			workerLatch = new CountDownLatch(1);
			ex = null;

			// Run the worker in the FX thread
			Platform.runLater(() -> {
				try {
					ret = callable.call();
				} catch (Exception ex1) {
					ex = ex1;
				} finally {
					// Counting down in finally wakes the waiting caller even when the task throws.
					workerLatch.countDown();
				}
			});
			try {
				workerLatch.await();
				if (ex != null)
					throw ex;
				return ret;
			} catch (InterruptedException ex) {
				throw new RuntimeException(ex);
			}

		}

	}

}
