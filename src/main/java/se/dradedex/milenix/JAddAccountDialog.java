/*
 * Dialog in the publish wizard for adding an account, either as an empty profile for an existing
 * account or by activating a hosting account with a user name and password. The two radio buttons
 * switch modes by adding or removing the credentials panel and repacking. OK in existing mode adds
 * a placeholder profile to the owning wizard's accounts step. In activation mode it posts the
 * credentials as a form through a SlowOperation, reads tagged elements from the reply, shows any
 * messages, may post again with confirmation, and turns a returned account element into a new
 * profile before starting the wizard's connect action. The owner is cast to JPublishWizard
 * wherever it is used.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;

import net.milenix.resty.web.RobustResty;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JHtmlPane;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.util.BeanBinder;

public class JAddAccountDialog extends JSmartDialog {
  /**
   * Starts true so that the addMyMileNix.doClick() at the end of init() really switches modes and
   * adds the account panel.
   */
  private boolean isExisting = true;
	/**
	 * Selects the alternative activation URL, adds " - Test" to the title and prints the raw
	 * server reply.
	 */
	private boolean altActivationUrl;
	
	private MileNixFrameIcons icons = MileNixFrameIcons.getInstance();
	
	private JLabel tipLabel = new JLabel(Msg.get("ui.signupTipLabel"));
  private JRadioButton addExisting = new JRadioButton(Msg.get("publish.useExisting"));
  private JRadioButton addMyMileNix = new JRadioButton(Msg.get("publish.useMyMileNix"));

  /**
   * Refers to addExisting and addMyMileNix, so it must stay below their declarations in the field
   * initialization order.
   */
  private ButtonGroup addType = new ButtonGroup() {{
    add(addExisting);
    add(addMyMileNix);
    // The existing option starts selected; the doClick at the end of init then switches to the
    // hosting option.
    addExisting.setSelected(true);
  }};
  
  ControlPanel myjalbumPanel = new ControlPanel(Msg.get("publish.myMileNixAccount"));
  
  JLabel userNameLabel = new JLabel(Msg.get("ui.userName"));
  JTextField userName = new JSmartTextField(16);
  JLabel passwordLabel = new JLabel(Msg.get("ui.password"));
  JPasswordField password = new JPasswordField(16);

  JHtmlPane moreInfoPane = new JHtmlPane();
  
	Action okAction = new AbstractAction(Msg.get("ok")){
		public void actionPerformed(ActionEvent e) {
			// In activation mode the dialog stays open; it is hidden only when the server returns
			// an account element.
			if (isExisting) {
        ((JPublishWizard)getOwner()).accountsStep.addAccount(new AccountProfile(Msg.get("publish.NewAccount")));
        setVisible(false);
      }
      else {
        activateAccount();
      }
		}
	};

  Action cancelAction = new AbstractAction(Msg.get("cancel")){
		public void actionPerformed(ActionEvent e) {
			setVisible(false);
		}
	};


  public JAddAccountDialog(JPublishWizard parent, boolean modal, boolean altActivationUrl) throws ElementException, IOException {
	  super(parent, modal);
		Msg.maintainTranslated(this);
		this.altActivationUrl = altActivationUrl;
		if (altActivationUrl)
			System.out.println("Using alt signup URL at " + MileNixSite.getTrueInstance().getMyMileNixAltActivationUrl());
	  init(parent);
  }

	private void postPage(URL url, Map data) throws Throwable {
		SlowOperation activateOp = new SlowOperation() {
			public void operation() throws Throwable {
				RobustResty r = new RobustResty();
				// Runs inside the SlowOperation: posts data as a form to url and stores the reply
				// text as the operation's result.
				String result = r.text(url.toURI(), RobustResty.form(data)).toString();
				setResult(result);
			}

			public void abort() {
			}
		};

		boolean done = activateOp.launch(JAddAccountDialog.this,
			new JLabel(Msg.get("publish.communicating") + " ...",
				((JPublishWizard) getOwner()).accountsStep.serverIcon, 10),
			((JPublishWizard) getOwner()).accountsStep.serverConnectionIcon,
			Msg.get("publish.myMileNixHosting"));

		// The reply is parsed only when launch reports the operation done; otherwise the method
		// returns without any effect.
		if (done) {
			String doc = (String) activateOp.getResult();

			if (altActivationUrl)
				System.out.println("Result from server:\n" + doc);

			String result = Elements.contentOfElement("result", doc);
			// A reply without a "result" element throws; activateAccount shows the exception's
			// message in an error dialog.
			if (result == null)
				throw new Exception("Script error. Please contact support@service.example:\n" + doc);

			String message = Elements.contentOfElement("message", doc);
			String htmlMessage = Elements.contentOfElement("htmlMessage", doc);
			Element account = Elements.getElementByName("account", doc, false);
			String confirmationText = Elements.contentOfElement("requireConfirmation", doc);

			if (result.equals("ok")) {
				if (message != null)
					JOptionPane.showMessageDialog(this,
						message,
						Msg.get("wiz.signupOkTitle"), JOptionPane.INFORMATION_MESSAGE);
				if (htmlMessage != null) {
					// Confirm dialog
					JHyperTextDialog dialog = new JHyperTextDialog(this, Msg.get("publish.myMileNixHosting"), htmlMessage, JOptionPane.INFORMATION_MESSAGE, confirmationText);
					dialog.setVisible(true);

					// Posts the same data again with "confirmed" set to "true". The nested call
					// handles that reply fully, after which this call goes on to its own account
					// element.
					if (dialog.isOkPressed() && confirmationText != null) {
						data.put("confirmed", "true");
						postPage(url, data);
					}
				}
				if (account != null) {
					//noinspection unchecked
					Map attributes = account.getAttributes();
					AccountProfile newProfile = new AccountProfile(
						(String) attributes.get("webRootURL"));
					// The profile is created from the "webRootURL" attribute, and then every
					// attribute is copied onto its properties by BeanBinder.
					BeanBinder.setProperties(newProfile, attributes);
					newProfile.setName();
					JPublishWizard publishWizard = (JPublishWizard) getOwner();
					publishWizard.accountsStep.addAccount(newProfile);
					// The dialog is hidden before the accounts step's connect action runs.
					setVisible(false);
					publishWizard.accountsStep.connectAction.actionPerformed(null);
				}
			}
			else if (result.equals("fail")) {
				// A plain message takes precedence over htmlMessage. Result values other than "ok"
				// and "fail" are ignored silently.
				if (message != null) {
					JOptionPane.showMessageDialog(this,
						message,
						Msg.get("publish.myMileNixHosting"), JOptionPane.ERROR_MESSAGE);
				}
				else {
					JHyperTextDialog dialog = new JHyperTextDialog(this, Msg.get("publish.myMileNixHosting"), htmlMessage, JOptionPane.ERROR_MESSAGE);
					dialog.setVisible(true);
				}
			}
		}
	}

	private void activateAccount() {
		final URL url;
		try {
			url = new URL(altActivationUrl ? MileNixSite.getTrueInstance()
					.getMyMileNixAltActivationUrl() : MileNixSite.getTrueInstance()
					.getMyMileNixActivationUrl());

			//noinspection unchecked
			Map data = new HashMap();
			data.put("userName", userName.getText());
			data.put("password", new String(password.getPassword()));
			data.put("language", Config.getConfig().getInterpretedLanguage());
			data.put("confirmed", "true");
			postPage(url, data);
		} catch (Throwable t) {
			JOptionPane.showMessageDialog(this,
				t.getMessage(),
				Msg.get("publish.myMileNixHosting"), JOptionPane.ERROR_MESSAGE);
		}
	}

	private void manageDisabling() {
    // OK needs at least two characters in each field: "ab"/"xy" enables it, while "a" in either
    // field disables it.
    okAction.setEnabled(userName.getText().length() > 1 && password.getPassword().length > 1);
  }

  private void init(JDialog parent) throws IOException, ElementException {
    setTitle(Msg.get("publish.addAccount"));
	  if (altActivationUrl)
		  setTitle(getTitle() + " - Test");
		// Add icon to tip label
		tipLabel.setIcon(Icons.get("lightbulb", 20));

    addExisting.addActionListener(e -> {
	    if (isExisting)
		    return;
	    // The existing mode needs no credentials, so OK is enabled unconditionally once the panel
	    // is removed.
	    isExisting = true;
	    JComponent c1 = (JComponent) getContentPane();
	    c1.remove(myjalbumPanel);
	    pack();
	    okAction.setEnabled(true);
    });
    addMyMileNix.addActionListener(e -> {
	    if (!isExisting)
		    return;
	    isExisting = false;
	    JComponent c1 = (JComponent) getContentPane();
	    // "br hfill" places the panel on a new line stretched horizontally in the RiverLayout; OK
	    // is then recomputed from the fields.
	    c1.add("br hfill", myjalbumPanel);
	    pack();
	    userName.requestFocusInWindow();
	    manageDisabling();
    });
    
    
    userName.addKeyListener(new KeyAdapter(){
      // Checked on key release, when the field's text already includes the typed character.
      public void keyReleased(KeyEvent e) {
        manageDisabling();
      }
    });
    
    password.addKeyListener(new KeyAdapter(){
      public void keyReleased(KeyEvent e) {
        manageDisabling();
      }
    });

		String info = Msg.get("publish.moreInfo", MileNixSite.getTrueInstance().getMyMileNixInfoUrl());
		moreInfoPane.setHtmlText(info);
    
    moreInfoPane.addHyperlinkListener(e -> {
	    if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
		    try {
			    // The tracking parameters are appended with "?" to the clicked link's address.
			    BrowserLauncher.openURL(e.getURL().toExternalForm() + "?utm_source=client&utm_medium=moreInfoLink&utm_campaign=addAccountDialog");
		    } catch (IOException ex) {
			    JOptionPane.showMessageDialog(this, ex.getMessage(),
				    Msg.get("wiz.openFailed"), JOptionPane.ERROR_MESSAGE);
		    }
	    }
    });

	  JComponent c = (JComponent) getContentPane();
    c.setLayout(new RiverLayout());
    c.add("br", tipLabel);
    c.add("p", addExisting);
    c.add("br", addMyMileNix);

    myjalbumPanel.add("br", userNameLabel);
    myjalbumPanel.add("tab", userName);
    myjalbumPanel.add("br", passwordLabel);
    myjalbumPanel.add("tab", password);
    myjalbumPanel.add("p", moreInfoPane);

    registerActions(okAction, cancelAction);

	  pack();


    // Leaves the dialog in activation mode when it opens, with OK disabled until both fields hold
    // at least two characters.
    addMyMileNix.doClick();

  }
}
