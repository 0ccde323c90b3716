/*
 * Configures date grouping with three combo and field pairs for year, month and day, and shows the
 * result on a sample tree. Preset buttons select combo options and fill in custom patterns, and
 * each edit rebuilds the sample through the superclass. The sample tree formats 27 generated dates
 * with the current patterns. The preset actions follow the presets panel's enabled state, which is
 * refreshed each time that panel repaints.
 */
package se.dradedex.milenix.structure;

import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import se.dradedex.component.JLinkLabel;
import se.dradedex.milenix.Msg;
import se.dradedex.util.annotations.Text;

public class JDateGroupsPanel extends AbstractGroupsPanel {

	private final JPanel presetsPanel = new JRespectingPanel(new GridLayout(3, 3));
	private final JLinkLabel datePatternLink = new JLinkLabel("http://docs.oracle.com/javase/7/docs/api/java/text/SimpleDateFormat.html", Msg.get("ui.dateAndTimePatterns"));
	private List<Calendar> samples;
	private List<String> patternGroups = new ArrayList<String>();

	@Text("effects.presets")
	JLabel presetsLabel = new JRespectingLabel();

	@Text("preset.yearMonth")
	private Action yearMonthPreset = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The text is written after the options are selected, because selecting an option that
			// carries a pattern replaces its field's text.
			setOptions(YearOptions.FOUR_DIGIT_YEAR, MonthOptions.CUSTOM, DayOptions.NONE);
			patterns[1].setText("MMM yyyy");
		}
	};
	@Text("preset.yearAndMonth")
	private Action yearAndMonthPreset = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			setOptions(YearOptions.CUSTOM, MonthOptions.NONE, DayOptions.NONE);
			patterns[0].setText("yyyy-MM");
		}
	};
	@Text("preset.months")
	private Action monthsPreset = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			setOptions(YearOptions.NONE, MonthOptions.LONG_MONTH, DayOptions.NONE);
		}
	};
	@Text("preset.days")
	private Action daysPreset = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			setOptions(YearOptions.NONE, MonthOptions.CUSTOM, DayOptions.NONE);
			patterns[1].setText("MMM d");
		}
	};
	@Text("preset.dates")
	private Action datesPreset = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			setOptions(YearOptions.CUSTOM, MonthOptions.NONE, DayOptions.NONE);
			patterns[0].setText("yyyy-MM-dd");
		}
	};
	@Text("preset.weekdays")
	private Action weekdaysPreset = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			setOptions(YearOptions.NONE, MonthOptions.NONE, DayOptions.CUSTOM);
			patterns[2].setText("E d");
		}
	};

	public JDateGroupsPanel(JTree samplesTree) {
		// The year, month and day combo boxes are passed in that order, so groups and patterns
		// indices 0, 1 and 2 mean year, month and day.
		super(samplesTree, new JRespectingComboBox<>(YearOptions.values()), new JRespectingComboBox<>(MonthOptions.values()), new JRespectingComboBox<>(DayOptions.values()));
		init();
	}

	private void init() {
		Msg.setTexts(this);
		// Four columns that wrap, matching the span values used below.
		setLayout(new MigLayout("insets 5, wrap 4", "[][][][]"));
		setBorder(new TitledBorder(Msg.get("ui.groups")));
		// Groups
		add(groups[0], "span 3, growx");
		add(patterns[0]);
		add(Box.createHorizontalStrut(16));
		add(groups[1], "growx, span 2");
		add(patterns[1]);
		add(Box.createHorizontalStrut(32), "span 2");
		add(groups[2], "growx");
		add(patterns[2]);
		// Presets
		presetsLabel.setFont(presetsLabel.getFont().deriveFont(Font.BOLD));
		add(presetsLabel, "wrap 4");
		presetsPanel.add(new JButton(yearMonthPreset));
		presetsPanel.add(new JButton(yearAndMonthPreset));
		presetsPanel.add(new JButton(monthsPreset));
		presetsPanel.add(new JButton(datesPreset));
		presetsPanel.add(new JButton(daysPreset));
		presetsPanel.add(new JButton(weekdaysPreset));
		add(presetsPanel, "growx, growy, span 4");
		// Link
		add(datePatternLink, "span 4");

		// These selections go through the bindings set up in the superclass constructor, filling
		// the fields with default patterns.
		groups[0].setSelectedItem(YearOptions.FOUR_DIGIT_YEAR);
		groups[1].setSelectedItem(MonthOptions.SHORT_MONTH);
		groups[2].setSelectedItem(DayOptions.NONE);
	}

	@Override
	protected void setPresetsEnabledState() {
		// Reflect panel state on controls
		yearMonthPreset.setEnabled(presetsPanel.isEnabled());
		yearAndMonthPreset.setEnabled(presetsPanel.isEnabled());
		monthsPreset.setEnabled(presetsPanel.isEnabled());
		datesPreset.setEnabled(presetsPanel.isEnabled());
		daysPreset.setEnabled(presetsPanel.isEnabled());
		weekdaysPreset.setEnabled(presetsPanel.isEnabled());
	}

	@Override
	protected TreeNodeImpl createSampleModel(List<String> patternGroups) {
		TreeNodeImpl root = new TreeNodeImpl("");
		// Create list of samples to be used
		if (samples == null) {
			samples = generateSamples();
		}
		// Build tree
		for (Calendar cal : samples) {
			TreeNodeImpl parent = root;
			for (String pattern : patternGroups) {
				if (pattern.length() > 0) {
					try {
						DateFormat formatter = new SimpleDateFormat(pattern);
						String datePart = formatter.format(cal.getTime());
						// Nodes are shared by their formatted text. With "yyyy" and "MMM", each
						// year gets three month nodes, and the three days of a month merge into
						// one node.
						TreeNodeImpl node = parent.getChild(datePart);
						if (node == null) {
							node = new TreeNodeImpl(datePart);
							parent.addChild(node);
						}
						parent = node;
					} catch(IllegalArgumentException ignore) {}
				}
			}
		}
		return root;
	}

	private List<Calendar> generateSamples() {
		List<Calendar> samples = new ArrayList<>();
		// Set up sample dates
		Date now = new Date();
		Calendar nowCalendar = GregorianCalendar.getInstance();
		nowCalendar.setTime(now);
		// Years (this year and the two before)
		int startYear = nowCalendar.get(Calendar.YEAR);
		// Three years times three months times three days gives 27 samples; month 0 is January in
		// Calendar.
		for (int i = 0, year = startYear; i < 3; i++, --year) {
			// Months (January-March)
			for (int month = 0; month < 3; month++) {
				// Days (3 days)
				for (int day = 1; day <= 3; day++) {
					samples.add(new GregorianCalendar(year, month, day));
				}
			}
		}
		return samples;
	}
}
