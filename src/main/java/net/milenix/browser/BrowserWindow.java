/*
 * Opens a standalone JavaFX stage holding a WebView, with its own toolbar: back and forward
 * through the engine's WebHistory, an address field, a load progress indicator and reload. Address
 * text, history index and engine location are kept in sync by listeners. Files dropped on the
 * toolbar are loaded by file URI, and keyboard shortcuts close the window.
 */
package net.milenix.browser;

import java.awt.image.BufferedImage;
import java.io.File;

import javafx.beans.binding.Bindings;
import javafx.concurrent.Worker;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebHistory;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import javax.swing.Icon;

import se.dradedex.milenix.Icons;

public class BrowserWindow extends Stage {
	Button back = new Button();
	Button forward = new Button();
	TextField address = new TextField();
	ProgressIndicator progress = new ProgressIndicator();
	WebView browser;
	WebEngine engine;
	WebHistory history;

	private void go() {
		if (address.getText().indexOf(':') == -1) {
			address.setText("http://" + address.getText());
		}
		engine.load(address.getText());
	}

	public BrowserWindow() {
		BorderPane mainPane = new BorderPane();
		back.setGraphic(new ImageView(toImage(Icons.small("previous"))));
		forward.setGraphic(new ImageView(toImage(Icons.small("next"))));
		browser = new WebView();
		engine = browser.getEngine();
		history = engine.getHistory();
		// The stage title follows the page title through a binding, not a listener.
		titleProperty().bind(engine.titleProperty());
		engine.setOnError(event -> System.err.println(event));

		back.setOnAction(ae -> history.go(-1));
		forward.setOnAction(ae -> history.go(1));
		back.disableProperty().bind(Bindings.equal(0, history.currentIndexProperty()));
		// Forward is disabled when the current index is the last entry. Example: with 3 entries at
		// index 2, 2+1 >= 3 disables it.
		forward.disableProperty().bind(history.currentIndexProperty().add(1).greaterThanOrEqualTo(Bindings.size(history.getEntries())));

		HBox.setHgrow(address, Priority.ALWAYS);
		address.setPromptText("Enter web address here");
		address.setOnAction(e -> go());
		engine.locationProperty().addListener((ce) -> {
			// The text is set only when it differs, so a location the user just typed is not
			// rewritten.
			if (!address.getText().equals(engine.getLocation())) {
				address.setText(engine.getLocation());
			}
		});

		history.currentIndexProperty().addListener(cl -> {
			// After back or forward, the address shows the URL of the history entry now current.
			String url = history.getEntries().get(history.getCurrentIndex()).getUrl();
			if (!address.getText().equals(url)) {
				address.setText(url);
			}
		});

		Worker<Void> loadWorker = engine.getLoadWorker();
		progress.setPrefSize(24, 24);
		progress.visibleProperty().bind(loadWorker.runningProperty());

		Button reloadButton = new Button();
		reloadButton.setGraphic(new ImageView(toImage(Icons.small("refresh"))));
		reloadButton.setOnAction(ae -> engine.reload());

		ToolBar toolbar = new ToolBar(back, forward, address, progress, reloadButton);
		toolbar.setOnDragOver(event -> {
			event.acceptTransferModes(TransferMode.ANY);
			event.consume();
		});
		toolbar.setOnDragDropped(event -> {
			if (event.getDragboard().hasFiles()) {
				// Only the first dropped file is loaded, as its file: URI through go(). The drop
				// counts as completed even when no files were dropped.
				File f = event.getDragboard().getFiles().get(0);
				address.setText(f.toURI().toString());
				go();
			}
			event.setDropCompleted(true);
			event.consume();
		});
		mainPane.setTop(toolbar);
		mainPane.setCenter(browser);

		addEventHandler(KeyEvent.KEY_PRESSED, ev -> {
			switch (ev.getCode()) {
				case W: if (ev.isShortcutDown()) {
					getScene().getWindow().hide();
					break;
				}
				case F4: if (ev.isAltDown()) {
					getScene().getWindow().hide();
				}
			}
			ev.consume();
		});

		Scene root = new Scene(mainPane, 1000.0, 800.0);
		setScene(root);
		centerOnScreen();

	}

	public WebEngine getEngine() {
		return engine;
	}

	
	/**
	 * Paints a Swing icon into an ARGB image of the icon's own size and converts it, so the shared
	 * Swing icon set can be used on JavaFX buttons.
	 */
	private static WritableImage toImage(Icon icon) {
		BufferedImage bi = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		icon.paintIcon(null, bi.getGraphics(), 0, 0);
		return SwingFXUtils.toFXImage(bi, null);
	}
}
