package se.dradedex.milenix.ast;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.ScriptException;

import se.dradedex.milenix.AST;
import se.dradedex.milenix.ASTEvaluator;
import se.dradedex.milenix.Category;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Section;

/**
 * A ja: tag. Attribute values may hold ${expression} and &lt;%= %&gt; parts, which getAttributes
 * evaluates. The members are the parsed content of the tag, if the subclass parses it.
 */
public class ElementNode extends GroupNode {
	protected final Element element;
	/** Parsed attribute values that hold template parts, by attribute name */
	private final Map<String, GroupNode> parsedValues = new ConcurrentHashMap<>();

	public ElementNode(Element elem) {
		this.element = elem;
	}

	@Override
	public final void eval(ASTEvaluator ev, StringBuilder out) throws ScriptException, ElementException {
		out.append(MAGIC);
		doEval(ev, out);
		out.append(MAGIC);
	}

	/** Writes the output of the tag; by default the evaluated content. */
	protected void doEval(ASTEvaluator ev, StringBuilder out) throws ScriptException, ElementException {
		// Evaluates the members directly, so the content gets no second pair of markers.
		super.eval(ev, out);
	}

	public Attributes getAttributes(ASTEvaluator ev) throws ScriptException, ElementException {
		Map<String, String> values = new HashMap<>();
		for (Map.Entry<String, String> e : element.getAttributes().entrySet()) {
			String raw = e.getValue();
			// A bare attribute reads as "true". Only values holding ${ or <% are evaluated; others
			// are kept as written.
			values.put(e.getKey(), raw == null ? "true" : isTemplate(raw) ? evalTemplate(ev, e.getKey(), raw) : raw);
		}
		return new Attributes(values);
	}

	/**
	 * The value of an attribute that holds a script expression, as in test="count > 1". A value
	 * with ${expression} or &lt;%= %&gt; parts is evaluated as text instead. Null if absent.
	 */
	protected Object evalExpression(ASTEvaluator ev, String name) throws ScriptException, ElementException {
		String raw = element.getAttribute(name);
		if (raw == null) {
			return null;
		}
		if (isTemplate(raw)) {
			return evalTemplate(ev, name, raw);
		}
		try {
			return ev.eval(raw);
		} catch (ScriptException ex) {
			// The error is placed where the text before the tag ends.
			throw located(ex, element.getPreElement(), element.getPreElement().length());
		}
	}

	private static boolean isTemplate(String value) {
		// A plain substring test, so any literal "${" or "<%" in a value also makes it a template.
		return value.contains("${") || value.contains("<%");
	}

	private String evalTemplate(ASTEvaluator ev, String name, String raw) throws ScriptException, ElementException {
		// Each attribute value is parsed once per node and then reused. Two evaluations at the
		// same time may both parse it, and the later put replaces the earlier one.
		GroupNode root = parsedValues.get(name);
		if (root == null) {
			Section sec = new Section(raw, element.getPreElement().getSourceFile());
			root = new AST(ev.getAlbumEngine(), sec).getRootNode();
			parsedValues.put(name, root);
		}
		StringBuilder sb = new StringBuilder();
		root.eval(ev, sb);
		// The markers of tags inside the value are removed so that they do not end up in the
		// attribute text.
		return stripMagicChars(sb.toString());
	}

	/** An error located at this tag. */
	protected ElementException error(String message) {
		return new ElementException(message, element.getPreElement(), element.getPreElement().length());
	}

	/** The categories of a comma separated list of category names, such as "image,video". */
	protected static Set<Category> setOf(String names) {
		Set<Category> set = EnumSet.noneOf(Category.class);
		// Names are trimmed and matched case-sensitively. Blank entries, as in "image,,video", are
		// skipped. An unknown name throws IllegalArgumentException from Category.valueOf.
		for (String name : names.split(",")) {
			if (!name.trim().isEmpty()) {
				set.add(Category.valueOf(name.trim()));
			}
		}
		return set;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " <" + element.getName() + "> " + element.getAttributes();
	}
}
