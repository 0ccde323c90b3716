/*
 * Lays out the video settings: a quality slider, a resolution choice, a checkbox for custom
 * parameters and a collapsible panel with a parameter table. Resolution and checkbox changes are
 * written to the engine's VideoProcessor, and the table is then reloaded from it. A listener on
 * Config hides these controls and shows a warning whenever video support is off.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.table.TableColumnModel;

import se.dradedex.component.ComponentUtilities;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JParametersTable;
import se.dradedex.component.JSilentLabel;
import se.dradedex.component.StateMonitor;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

public class JVideoSettingsPanel extends ControlPanel implements PropertyChangeListener {

	MileNixContext context;

	@Text("ui.videoSupportDisabledWarning")
	JLabel videoSupportDisabledWarningLabel = new JLabel();
	JWarningPanel warningPanel = new JWarningPanel(videoSupportDisabledWarningLabel);

	@Text("ui.quality")
	JLabel videoQualityLabel = new JLabel();
	/**
	 * Ranges from 0 to 100, starting at 75; it snaps to ticks every 5 and is labelled only at the
	 * two ends.
	 */
	JSlider videoQuality = new JSlider(0, 100, 75);
	@ToolTipText("ui.qualitySizeWarning")
	JLabel qualityPercentWarning = new JSilentLabel(Icons.small("warning-1"));
	
	@Text("ui.resolution")
	JLabel videoResolutionLabel = new JLabel();
	JComboBox videoResolution = new JComboBox(VideoResolution.values());

	@Text("ui.low")
	JLabel lowQuality = new JLabel();
	
	@Text("ui.high")
	JLabel highQuality = new JLabel();
	
	@Text("ui.customSettings")
	JCheckBox useCustomVideoSettings = new JCheckBox();

	@Text("ui.advancedPanel")
	JCollapsiblePanel videosAdvancedPanel = new JCollapsiblePanel(new BorderLayout());

	JParametersTable videoParametersTable = new JParametersTable();
		
	JLinkLabel ffmpegDocumentationLink = new JLinkLabel("http://ffmpeg.org/ffmpeg.html#Options", Msg.get("ui.ffmpegDocumentation"));
	
	
	public JVideoSettingsPanel(MileNixContext context) {
		this.context = context;
		init();
	}
	
	private void init() {
		Msg.maintainTranslated(this);

		videoQuality.setMajorTickSpacing(25);
		videoQuality.setMinorTickSpacing(5);
		videoQuality.setPaintTicks(true);
		videoQuality.setSnapToTicks(true);
		// Maps slider values to the label components drawn under each end.
		Dictionary table = new Hashtable();
		table.put(0, lowQuality);
		table.put(100, highQuality);
		videoQuality.setLabelTable(table);
		videoQuality.setPaintLabels(true);

		videoParametersTable.setHeaderNames(Msg.get("ui.userVariablesNameColumn"), Msg.get("ui.userVariablesValueColumn"));
		TableColumnModel cm = videoParametersTable.getColumnModel();
		// Keeps the name column between 60 and 100 pixels wide.
		cm.getColumn(0).setMinWidth(60);
		cm.getColumn(0).setPreferredWidth(100);
		cm.getColumn(0).setMaxWidth(100);

		// Checking the box expands the advanced panel; unchecking leaves it as it is.
		StateMonitor.monitoring(useCustomVideoSettings).onChange(e -> {
			if (useCustomVideoSettings.isSelected()) {
				videosAdvancedPanel.setExpanded(true);
			}
		});
		
		ComponentUtilities.whenSelectedEnable(useCustomVideoSettings, videoParametersTable);

		// Bind video settings
		new StateMonitor() {

			@Override
			public void onChange() {
				// Skipped while BeanBinder is syncing the UI, so filling the controls from
				// settings does not write back into the processor.
				if (BeanBinder.isSynchingUI())
					return;
				VideoProcessor processor = context.getEngine().getVideoProcessor();

				processor.setVideoResolution((VideoResolution) videoResolution.getSelectedItem());
				if (!useCustomVideoSettings.isSelected()) {
					// Without custom settings, the processor's parameters are cleared to null
					// before the table is reloaded from the processor.
					processor.setVideoParameters(null);
				}
				videoParametersTable.setData(processor.getVideoParameters());
			}
			
		}.add(videoResolution)
				.add(useCustomVideoSettings);

		new StateMonitor() {

			@Override
			public void onChange() {
				// The icon appears only above the default of 75: 80 shows it and 75 hides it.
				qualityPercentWarning.setVisible(videoQuality.getValue() > 75);
			}
			
		}.add(videoQuality)
				.done();
		
		add("br hfill", warningPanel);
		add("br label", videoQualityLabel);
		add("tab", videoQuality);
		add(qualityPercentWarning);
		add("br label", videoResolutionLabel);
		add("tab", videoResolution);
		add("p", useCustomVideoSettings);
		videosAdvancedPanel.add(new JScrollPane(videoParametersTable));
		videosAdvancedPanel.add(ffmpegDocumentationLink, BorderLayout.SOUTH);
		add("br hfill vfill", videosAdvancedPanel);
		
		Config.getConfig().addPropertyChangeListener(this);
		// The event is never read, so passing null applies the current video support state once at
		// startup.
		propertyChange(null);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		boolean videoSupportActive = Config.getConfig().isVideoSupported();
		warningPanel.setVisible(!videoSupportActive);
		videoQualityLabel.setVisible(videoSupportActive);
		videoQuality.setVisible(videoSupportActive);
		videoResolutionLabel.setVisible(videoSupportActive);
		videoResolution.setVisible(videoSupportActive);
		useCustomVideoSettings.setVisible(videoSupportActive);
		videosAdvancedPanel.setVisible(videoSupportActive);
		// Validates again because showing or hiding controls changes the layout.
		validate();
	}

}
