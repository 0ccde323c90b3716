/*
 * Exercises the template layer from the inside out. Section is a window on text with its own
 * offsets and source line numbers. Elements finds tags, scriptlets and dollar expressions within a
 * section, and Template replaces variables and reads files with charset detection. XMLDocument
 * serializes an element tree. Each test builds small input in memory or in a temp folder and
 * checks exact strings.
 */
package se.dradedex.tags;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Template variable replacement, Section offsets and the template parsing rules built on them. */
class TemplateTest {

	@Test
	void replacesPrintableDollarVariablesOutsideScriptletsAndIgnore() {
		Map<String, Object> vars = new HashMap<>();
		vars.put("title", "Trip");
		vars.put("count", 3);
		vars.put("files", List.of("a"));
		// Only $title and $count change: $titleBar names no variable, the List value stays as
		// written, and the braced form, the scriptlet body and the ja:ignore content are
		// untouched.
		String text = "<h1>$title</h1>$count $titleBar $files ${title} <% x=\"$title\"; %><ja:ignore>$title</ja:ignore>$title";
		assertEquals("<h1>Trip</h1>3 $titleBar $files ${title} <% x=\"$title\"; %><ja:ignore>$title</ja:ignore>Trip",
				new Template(new Section(text)).toSection(vars).toString());
	}

	@Test
	void readsUtf8WithoutByteOrderMarkAndFallsBackToLatin1(@TempDir Path dir) throws Exception {
		File utf = dir.resolve("u.htt").toFile();
		// A UTF-8 byte order mark, then a, then e acute in two bytes; the mark does not appear in
		// the text.
		Files.write(utf.toPath(), new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'a', (byte) 0xC3, (byte) 0xA9});
		File latin = dir.resolve("l.htt").toFile();
		// The single byte E9 at the end is not valid UTF-8, so reading falls back to Latin-1 and
		// gives the same text.
		Files.write(latin.toPath(), new byte[] {'a', (byte) 0xE9});
		Section sec = new Template(utf).toSection(null);
		assertEquals("a\u00e9", sec.toString());
		assertEquals(utf, sec.getSourceFile());
		assertEquals("a\u00e9", new Template(latin).toSection(null).toString());
	}

	@Test
	void subsectionsUseRelativeOffsetsAndKeepTheSourceLine() {
		// subsection(3) starts after "ab\n", so offsets in the new section count from c while
		// getBeginIndex still reports 3 in the whole text.
		Section sec = new Section("ab\ncd<x>ef", new File("t.htt")).subsection(3);
		assertEquals("cd<x>ef", sec.toString());
		assertEquals(2, sec.indexOf('<', 0));
		// subsection(0, 2) ends before the tag, so the search finds nothing.
		assertEquals(-1, sec.subsection(0, 2).indexOf("<x>", 0));
		// Reading at the length gives char 0 instead of throwing.
		assertEquals(0, sec.charAt(sec.length()));
		assertEquals(3, sec.getBeginIndex());
		assertEquals(2, sec.getLineNumber(0));
	}

	@Test
	void parsesElementsScriptletsAndExpressions() throws Exception {
		// The nested ja:if pairs with its own closer, so the outer content runs to the last
		// </ja:if>; the bare attribute b has no value and reads as null.
		Section sec = new Section("a<ja:if test=\"x > 1\" b>1<ja:if>2</ja:if>3</ja:if>z");
		Element el = Elements.getNextElement(new String[] {"ja:if"}, sec, true);
		assertEquals("a", el.getPreElement().toString());
		assertEquals("1<ja:if>2</ja:if>3", el.getContent().toString());
		assertEquals("x > 1", el.getAttribute("test"));
		assertNull(el.getAttribute("b"));
		assertEquals("z", el.getPostElement().toString());

		// <%= marks an evaluating scriptlet, whose content is the text between = and %>, spaces
		// kept.
		Element s = Elements.getNextElement(new String[] {"%"}, new Section("x<%= 1+2 %>y"), true);
		assertTrue(s.isEvalScriptlet());
		assertEquals(" 1+2 ", s.getContent().toString());
		assertEquals("y", s.getPostElement().toString());

		// ${title} comes earlier in the text than the requested ja:if, so it is returned first, as
		// an element named $.
		Element e = Elements.getNextElement(new String[] {"ja:if"}, new Section("p${title}<ja:if>"), true);
		assertEquals("$", e.getName());
		assertEquals("title", e.getContent().toString());
		// A '<' as the very last character is plain text, not an error.
		assertNull(Elements.getNextElement(new String[] {"%"}, new Section("a <"), true));
	}

	@Test
	void errorsNameTheFileAndLine() {
		// The unclosed tag starts on the second line; the exception carries that line, and its
		// message names the file.
		Section sec = new Section("one\ntwo <ja:if test=\"x\">never closed", new File("index.htt"));
		ElementException ex = assertThrows(ElementException.class,
				() -> Elements.getNextElement(new String[] {"ja:if"}, sec, true));
		assertEquals(2, ex.getLineNumber());
		assertTrue(ex.getMessage().contains("index.htt"), ex.getMessage());
	}

	@Test
	void xmlDocumentIsReadableXml() throws Exception {
		Element root = new Element("sharing");
		// Attribute values need not be strings; 80 serializes as port="80".
		root.setAttribute("port", 80);
		Element share = new Element("share");
		share.setAttribute("uri", "/a");
		root.addContentElement(share);
		String xml = new XMLDocument(root).serialize();
		assertTrue(xml.startsWith("<?xml version=\"1.0\"?>\n<sharing port=\"80\">"), xml);
		javax.xml.xpath.XPath xp = javax.xml.xpath.XPathFactory.newInstance().newXPath();
		// Parsing the output back with XPath proves it is well-formed and that the nested element
		// and its attribute survive.
		assertEquals("/a", xp.evaluate("/sharing/share/@uri", new org.xml.sax.InputSource(new java.io.StringReader(xml))));
	}
}
