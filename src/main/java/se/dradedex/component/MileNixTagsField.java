/*
 * Text field for tags that calls spelling(), shows a localized hint and tooltip, and attaches a
 * TagAutoCompleter.
 */
package se.dradedex.component;

import se.dradedex.milenix.Msg;

public class MileNixTagsField extends JBackgroundTextField
{
	public MileNixTagsField(int chars)
	{
		super(chars);
		init();
	}

	private void init()
	{
		spelling();

		setBackgroundText(Msg.get("edit.albumTagsSample"));
		setToolTipText(Msg.get("edit.albumTagsToolTip"));
		new TagAutoCompleter(this);
		addActionListener(e -> {
		});
	}
}
