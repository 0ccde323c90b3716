/*
 * Connects the label editor to the object's keywords: it shows them as they are, and saving turns
 * line breaks into spaces and trims the text.
 */
package se.dradedex.explorer;

import java.io.IOException;

import se.dradedex.milenix.Msg;

/**
 * Edits the keywords of an object under its thumbnail.
 */
class KeywordsEditor extends AbstractEditor {

	KeywordsEditor(MileNixObject jao) {
		super(jao);
	}

	@Override
	public String readText() {
		return ao.getKeywords();
	}

	@Override
	public void writeText(String text) throws IOException {
		ao.setKeywords(text.replace('\n', ' ').trim());
	}

	@Override
	public String getPromptText() {
		return Msg.get("ui.addKeywords");
	}
}
