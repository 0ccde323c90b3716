/*
 * Builds a template that uses every tag kind, parses it into a Section and evaluates it with an
 * ASTEvaluator against a global scope and a page scope. Dynamic proxies stand in for album
 * objects, each carrying its own variable scope, so iterator tags can step through them. One test
 * compares the whole output, the other checks that dotted variable names are read whole.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.tags.Section;
import se.dradedex.tags.Template;
import se.dradedex.util.Scope;

/** A template that uses every tag kind, evaluated with BeanShell against a few variables. */
class ASTTest {

	/**
	 * Each proxy answers only the calls the evaluator needs; any other method throws
	 * UnsupportedOperationException, which makes an unexpected call fail the test. hashCode and
	 * equals use identity. The proxy's own scope, a child of page, shadows title with the
	 * upper-cased name and sets fileName and currentObject.
	 */
	private static AlbumObject object(AlbumBean engine, String name, Category category, Scope page) {
		Scope vars = new Scope(page).name("AO");
		AlbumObject ao = (AlbumObject) Proxy.newProxyInstance(AlbumObject.class.getClassLoader(), new Class<?>[] {AlbumObject.class},
				(proxy, m, args) -> switch (m.getName()) {
					case "getVars" -> vars;
					case "isFolder" -> category == Category.folder;
					case "getCategory" -> category;
					case "getFile" -> new File(name);
					case "toString" -> name;
					case "hashCode" -> System.identityHashCode(proxy);
					case "equals" -> proxy == args[0];
					default -> throw new UnsupportedOperationException(m.getName());
				});
		vars.put("fileName", name);
		vars.put("title", name.toUpperCase());
		vars.put("currentObject", ao);
		return ao;
	}

	@Test
	void evaluatesEveryTagKind(@TempDir Path prog) throws Exception {
		// The same temporary folder serves as both arguments of TestProgram.use.
		TestProgram.use(prog, prog);
		Path skin = Files.createDirectories(prog.resolve("skin"));
		Files.writeString(skin.resolve("header.inc"), "<h1>${title}</h1>");

		AlbumBean engine = new AlbumBean();
		engine.skinDir = skin.toFile();
		// With 2 x 2 cells and three objects, the row iterator yields row 1 with a.jpg and b.jpg
		// and row 2 with sub alone, as the expected table shows.
		engine.setRows(2);
		engine.setCols(2);
		engine.globalVariables = new Scope().name("Globals");
		engine.globalVariables.put("title", "Trip");
		engine.globalVariables.put("count", 3);
		engine.globalVariables.put("style", "Dark");
		engine.globalVariables.put("widgetJavaScript", "W();\n");
		engine.globalVariables.put("folderMap", Map.of("inner", "IN"));
		Scope page = new Scope(engine.globalVariables).name("Index");
		page.put("currentRows", 2);
		AlbumObject[] objects = { object(engine, "a.jpg", Category.image, page), object(engine, "b.jpg", Category.image, page),
				object(engine, "sub", Category.folder, page) };
		engine.currentObjects = objects;
		engine.reallyAllObjects = objects;

		String template = String.join("\n",
				"<html><%-- comment --%>",
				"<ja:include page=\"header.inc\"/>",
				"<p>$title has ${count} items, ${count * 2} doubled</p>",
				"<% n = count + 1; %>",
				"<p><%= n %></p>",
				"<ja:if test=\"count > 2\">",
				"<b>many</b>",
				"</ja:if>",
				"<ja:else>",
				"<b>few</b>",
				"</ja:else>",
				"<ja:if test=\"count > 5\">big</ja:if><ja:else>small</ja:else>",
				"<ja:switch value=\"style\"><ja:case value=\"Light\">L</ja:case><ja:case value=\"${style}\">D</ja:case><ja:default>?</ja:default></ja:switch>",
				"<ja:eval>m = n * 10;</ja:eval>",
				"m=${m}",
				"<ja:ignore>${raw} <% x %></ja:ignore>",
				"<ul><ja:fileiterator nodirs><li>${imageNum}:${fileName}</li></ja:fileiterator></ul>",
				"<ja:iterator dirs>[${fileName}]</ja:iterator>",
				"<table><ja:rowiterator><tr><ja:coliterator><td>${rowNum}.${colNum}=${title}</td></ja:coliterator></tr></ja:rowiterator></table>",
				"<ja:enter object=\"folderMap\">${inner}</ja:enter>",
				"<ja:widget/>",
				"</html>");
		// The file passed with the text names index.htt for tag error messages; header.inc is
		// resolved against the skin folder.
		Section sec = new Template(new Section(template, skin.resolve("index.htt").toFile())).toSection(engine.globalVariables);
		ASTEvaluator ev = new ASTEvaluator(engine, engine.globalVariables);
		String html = new AST(engine, sec).eval(ev, page);

		// Lines are joined with \r\n and end with an empty element, because the evaluator ends
		// every output line, the last included, with CRLF. nodirs keeps the two images (numbered 1
		// and 2), and dirs keeps only sub.
		assertEquals(String.join("\r\n",
				"<html>",
				"<h1>Trip</h1>",
				"<p>Trip has 3 items, 6 doubled</p>",
				"<p>4</p>",
				"<b>many</b>",
				"small",
				"D",
				"m=40",
				"${raw} <% x %>",
				"<ul><li>1:a.jpg</li><li>2:b.jpg</li></ul>",
				"[sub]",
				"<table><tr><td>1.1=A.JPG</td><td>1.2=B.JPG</td></tr><tr><td>2.1=SUB</td></tr></table>",
				"IN",
				"<script>",
				"W();",
				"</script>",
				"</html>", ""), html);
		// Leaving the page restores the outer value of a variable the objects shadowed.
		assertEquals("Trip", ev.getVar("title"));
	}

	@Test
	void dottedVariableNamesSuchAsTheSkinTextsAreRead(@TempDir Path prog) throws Exception {
		TestProgram.use(prog, prog);
		AlbumBean engine = new AlbumBean();
		engine.globalVariables = new Scope().name("Globals");
		// addGlobals gives each key of the skin's texts bundle as "text.<key>"
		engine.globalVariables.put("text.hello", "Hej");
		engine.globalVariables.put("title", "Trip");
		ASTEvaluator ev = new ASTEvaluator(engine, engine.globalVariables);

		// text.hello is read as one name, while title.length() calls a method on "Trip", which
		// gives 4.
		assertEquals("Hej 4\r\n", new AST(engine, new Section("${text.hello} ${title.length()}")).eval(ev));
	}
}
