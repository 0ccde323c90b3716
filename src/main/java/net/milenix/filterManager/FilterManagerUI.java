/*
 * Builds the panel with apply and cancel buttons for a FilterManager. The buttons and the Enter
 * and Escape keys fire the same two actions, which call back into the manager's applyFilter and
 * cancel. It also switches a preview button's enabled state and tooltip, and builds an info panel
 * for a filter's name, author, version, description and optional help and other text.
 */
package net.milenix.filterManager;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import se.dradedex.component.JPlainButton;
import se.dradedex.component.JRolloverButton;
import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Text;

public class FilterManagerUI extends JPanel {

	private static final long				serialVersionUID	= -4783268072080962112L;

	protected final FilterManager	filterManager;

	JButton					apply;
	JButton					cancel;
	JButton					preview;
	JButton					info;

	private JPanel			filterInfoPanel;

	@Text( "filters.filterManager.apply" )
	@Icon( "20x20/apply.svg" )
	private final Action		applyAction			= new AbstractAction() {

		private static final long	serialVersionUID	= -4810095035671646114L;

		@Override
		public void actionPerformed( ActionEvent e ) {
			// The manager adds the pending filter to the list or re-renders with it, then tells
			// the friend the menu closed.
			filterManager.applyFilter();
		}

	};

	@Text( "cancel" )
	@Icon( "20x20/cancel.svg" )
	private final Action		cancelAction		= new AbstractAction() {
		@Override
		public void actionPerformed( ActionEvent e ) {
			// Only reports the menu closed with the current output; the pending filter never
			// enters the list.
			filterManager.cancel();
		}
	};

	public FilterManagerUI( FilterManager filterManager ) {
		this.filterManager = filterManager;

		Msg.maintainTranslated( this );

		// Create corresponding buttons
		apply = new JRolloverButton( applyAction );
		cancel = new JRolloverButton( cancelAction );

		preview = new JPlainButton( Icons.small( "btn-view" ) );
		info = new JPlainButton( Icons.small( "info" ) );
		info.setToolTipText( Msg.get( "filters.filterManager.infoToolTip" ) );
		
		// Key bindings
		KeyStroke ks = KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 );
		registerKeyboardAction(  applyAction, "applyFilter"
							, ks, WHEN_IN_FOCUSED_WINDOW );

		ks = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
		registerKeyboardAction(  cancelAction, "cancelFilter"
							, ks, WHEN_IN_FOCUSED_WINDOW );

		setLayout( new RiverLayout( 6, 0 ) );
		add( "br", Box.createVerticalStrut( 10 ) );
		add( "p center", apply );
		add( cancel );
	}

	// Tell the user it's possible to preview
	public void indicatePreview( boolean indicate ) {
		// The tooltip follows the enabled state, with one message key for each state.
		if( indicate ) {
			preview.setEnabled( true );
			preview.setToolTipText( Msg
							.get( "filters.filterManager.previewToolTip" ) );
		} else {
			preview.setEnabled( false );
			preview
							.setToolTipText( Msg
											.get( "filters.filterManager.previewToolTipDisabled" ) );
		}
	}

	public void loadFilterInfoPanel( MileNixImageFilter filter ) {
		// A fresh panel is built on each call and replaces the previous filter's panel.
		filterInfoPanel = new JPanel( new RiverLayout() );

		// Each entry is a bold translated label that starts a new left-aligned paragraph, followed
		// by a plain label holding the value.
		JLabel nameLabel = new JLabel( Msg.get( "ui.nameOrdering" ) + ":" );
		nameLabel.setFont( nameLabel.getFont().deriveFont( Font.BOLD ) );
		filterInfoPanel.add( "p left", nameLabel );
		filterInfoPanel.add( new JLabel( filter.getName() ) );

		JLabel authorLabel = new JLabel( Msg
						.get( "filters.filterManager.author" )
						+ ":" );
		authorLabel.setFont( authorLabel.getFont().deriveFont( Font.BOLD ) );
		filterInfoPanel.add( "p left", authorLabel );
		filterInfoPanel.add( new JLabel( filter.getProperties().getAuthor() ) );

		JLabel versionLabel = new JLabel( Msg
						.get( "filters.filterManager.version" )
						+ ":" );
		versionLabel
						.setFont( versionLabel.getFont().deriveFont( Font.BOLD ) );
		filterInfoPanel.add( "p left", versionLabel );
		filterInfoPanel.add( new JLabel( filter.getProperties().getVersion() ) );

		JLabel descriptionLabel = new JLabel( Msg
						.get( "filters.filterManager.description" )
						+ ":" );
		descriptionLabel.setFont( descriptionLabel.getFont().deriveFont(
										Font.BOLD ) );
		filterInfoPanel.add( "p left", descriptionLabel );
		filterInfoPanel.add( new JLabel( filter.getProperties()
						.getDescription() ) );

		// Help and other rows appear only for strings longer than one character, so null, empty
		// and single-character values add no row.
		if( filter.getProperties().getHelp() != null
						&& filter.getProperties().getHelp().length() > 1 ) {
			JLabel helpLabel = new JLabel( Msg.get( "ui.helpMenu" ) + ":" );
			helpLabel.setFont( helpLabel.getFont().deriveFont( Font.BOLD ) );
			filterInfoPanel.add( "p left", helpLabel );
			filterInfoPanel.add( new JLabel( filter.getProperties().getHelp() ) );
		}

		if( filter.getProperties().getOther() != null
						&& filter.getProperties().getOther().length() > 1 ) {
			JLabel otherLabel = new JLabel( Msg
							.get( "filters.filterManager.other" )
							+ ":" );
			otherLabel.setFont( otherLabel.getFont().deriveFont( Font.BOLD ) );
			filterInfoPanel.add( "p left", otherLabel );
			filterInfoPanel
							.add( new JLabel( filter.getProperties().getOther() ) );
		}
	}
}
