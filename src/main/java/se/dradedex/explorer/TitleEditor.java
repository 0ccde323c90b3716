/*
 * Connects the label editor to the object's title: saving trims the text, and if the object
 * refuses it, an IOException reports the untrimmed text.
 */
package se.dradedex.explorer;

import java.io.IOException;

import se.dradedex.milenix.Msg;

/**
 * Edits the title of an object under its thumbnail.
 */
class TitleEditor extends AbstractEditor {

	TitleEditor(MileNixObject jao) {
		super(jao);
	}

	@Override
	public String readText() {
		return ao.getTitle();
	}

	@Override
	public void writeText(String text) throws IOException {
		if (!ao.setTitle(text.trim())) {
			throw new IOException(Msg.get("ui.illegalTitle", text));
		}
	}

	@Override
	public String getPromptText() {
		return Msg.get("ui.addTitle");
	}
}
