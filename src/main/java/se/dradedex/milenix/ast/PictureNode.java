package se.dradedex.milenix.ast;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

import net.milenix.OutputFormat;
import net.milenix.Rendition;

import se.dradedex.milenix.AST;
import se.dradedex.milenix.ASTEvaluator;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.ImageRenderer;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;

/**
 * Node for the <code>picture</code> tag, as used in the template engine.
 *
 */
public class PictureNode extends ElementNode {

	/**
	 * Creates a new <code>picture</code>-tag node from the given element tag.
	 * 
	 * @param elem The underlying element of the node
	 * @param ast The AST used to parse the content of the tag
	 * @throws ElementException if the content of the tag could not be parsed
	 */
	public PictureNode(Element elem, AST ast) throws ElementException {
		super(elem);

		GroupNode content = ast.buildTree(elem.getContent());

		setMembers(content.getMembers());
	}

	/**
	 * The MIME type comes from the first rendition, so every rendition in the list is taken to
	 * share one format. An empty list writes nothing.
	 */
	private void addSourceElement(List<Rendition> renditions, String typicalPath, StringBuilder out) {
		if (!renditions.isEmpty()) {
			out.append("<source type=\"");
			out.append(renditions.get(0).getFormat().getMimeType());
			out.append("\" srcset=\"");
			out.append(ImageRenderer.buildSrcset(renditions, typicalPath));
			out.append("\"/>");
		}
	}

	@Override
	protected void doEval(ASTEvaluator ev, StringBuilder out) throws ScriptException, ElementException {
		try {
			Attributes a = getAttributes(ev);

			boolean always = a.getOrDefault("always", false);
			// When not given, thumbs is inferred from whether the content references ${thumbPath}.
			boolean isThumbs = a.getOrDefault("thumbs", element.getContent().indexOf("${thumbPath}") != -1);

			AlbumObject ao = (AlbumObject) ev.getVar("currentObject");
			ImageRenderer renderer = ao.getRenderer();
			// Without "always", a plain element suffices when there are fewer than two renditions
			if (!always) {
				List<Rendition> renditions = isThumbs ? renderer.getThumbRenditions() : renderer.getCloseupRenditions();
				// With fewer than two renditions there is nothing to choose between, so only the
				// content is emitted, with no picture wrapper.
				if (renditions.size() < 2) {
					super.doEval(ev, out);
					return;
				}
			}

			out.append("<picture");

			// Raw attribute values are copied as written, not the evaluated ones in a.
			for (Map.Entry<String, String> e : element.getAttributes().entrySet()) {
				// Copy all attributes except always and thumbs
				if ("always".equals(e.getKey()) || "thumbs".equals(e.getKey())) {
					continue;
				}
				out.append(" ");
				out.append(e.getKey());
				out.append("=\"");
				out.append(e.getValue());
				out.append("\"");
			}

			out.append(">");
			String typicalPath = isThumbs ? (String) ev.getVar("thumbPath") : (String) ev.getVar("imagePath");
			// One source element per output format that has renditions.
			for (OutputFormat format : OutputFormat.values()) {
				List<Rendition> renditions = isThumbs ? renderer.getThumbRenditions(format) : renderer.getCloseupRenditions(format);
				addSourceElement(renditions, typicalPath, out);
			}
			// The content, typically the img fallback, goes after all source elements.
			super.doEval(ev, out);
			out.append("</picture>");
		} catch (IOException ex) {
			// Wrapped because doEval declares only ScriptException and ElementException.
			throw new RuntimeException(ex);
		}
	}

}
