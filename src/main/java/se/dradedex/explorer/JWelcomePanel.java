/*
 * Builds the start screen shown while no project is open: a bold prompt with a button that
 * forwards to the explorer's new-project action, and below it a list of recent projects. The list
 * is rebuilt from the explorer's album manager each time the panel is shown. Clicking an entry
 * asks the explorer's parent to load that project's file. Prompt and list sit in one vertical box
 * that the GridBagLayout centres.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.dradedex.milenix.AlbumProject;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.Msg;

/**
 * Shown while no project is loaded: a prompt to start a new project and the recent projects.
 */
@SuppressWarnings("serial")
public class JWelcomePanel extends JPanel {

	/**
	 * Caps the list: with 12 projects, only the first 8 are shown.
	 */
	private static final int MAX_RECENT = 8;

	private final MileNixExplorer context;
	/** The prompt to make a new project (the first step of the intro workflow) */
	public final JPanel promptPanel = new JPanel(new BorderLayout(0, 10));
	private final JPanel recentPanel = new JPanel();

	public JWelcomePanel(MileNixExplorer context) {
		super(new GridBagLayout());
		this.context = context;
		JLabel prompt = new JLabel(Msg.get("ui.welcomePrompt"));
		prompt.setFont(prompt.getFont().deriveFont(Font.BOLD, prompt.getFont().getSize2D() + 4f));
		JButton newProject = new JButton(Msg.get("ui.newProjectMenu"));
		// The action is read at each click rather than at construction, and a click does nothing
		// while it is null.
		newProject.addActionListener(e -> {
			if (context.newProjectAction != null) {
				context.newProjectAction.actionPerformed(e);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttons.setOpaque(false);
		buttons.add(newProject);
		promptPanel.setOpaque(false);
		promptPanel.add(prompt, BorderLayout.NORTH);
		promptPanel.add(buttons, BorderLayout.CENTER);
		recentPanel.setLayout(new BoxLayout(recentPanel, BoxLayout.Y_AXIS));
		recentPanel.setOpaque(false);
		JPanel content = new JPanel();
		content.setOpaque(false);
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		content.add(promptPanel);
		content.add(Box.createVerticalStrut(20));
		content.add(recentPanel);
		add(content);
		// The main window is packed around this panel on the first start (no remembered bounds yet)
		setPreferredSize(new java.awt.Dimension(760, 480));
		// componentShown fires each time the panel becomes visible, so the list is refreshed
		// whenever the welcome screen returns.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				refreshRecent();
			}
		});
	}

	/** Lists the recent projects; clicking one opens it. */
	private void refreshRecent() {
		// Clearing first keeps a refresh from duplicating entries; without an album manager the
		// list stays empty.
		recentPanel.removeAll();
		if (context.albumManager == null) {
			return;
		}
		List<AlbumProject> projects = context.albumManager.getProjects();
		// The heading appears only when at least one project exists.
		if (!projects.isEmpty()) {
			recentPanel.add(new JLabel(Msg.get("ui.recentProjects")));
		}
		// Math.min keeps subList in range: 3 projects show 3, while 12 show 8.
		for (AlbumProject ap : projects.subList(0, Math.min(MAX_RECENT, projects.size()))) {
			JLabel link = new JLabel(ap.getName());
			link.setToolTipText(ap.getLongName());
			link.setForeground(MileNixColor.linkText);
			link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			link.setBorder(BorderFactory.createEmptyBorder(2, 10, 2, 0));
			link.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// An entry without a project file ignores clicks.
					if (ap.getProjectFile() != null) {
						context.parent.loadProject(ap.getProjectFile());
					}
				}
			});
			recentPanel.add(link);
		}
		// Components were replaced after layout, so the panel must be laid out and painted again.
		recentPanel.revalidate();
		recentPanel.repaint();
	}
}
