package appBase;

import application.Globals;
import application.userMessages.UserMessageDialog;

import com.quarch.jfxutils.JavaFXUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

import properties.AppProperties;

import utils.CommonFiles;

public class WhatsNewWindow {
	
	/**
	 * The single instance is created on the first call. Because it builds a Stage, that first call
	 * has to be on the JavaFX application thread.
	 */
	private static WhatsNewWindow INSTANCE = null;
	
	public static synchronized WhatsNewWindow getInstance () {
	    if (INSTANCE == null) {
	        INSTANCE = new WhatsNewWindow ();
	    }

	    return INSTANCE;
	}
	
	protected Stage stage;
	protected Scene scene;
	protected BorderPane borderPane;
	protected TextFlow textFlow;
	protected Button closeButton;

	private WhatsNewWindow () {
		buildUI();
		initialise();
		addListeners();
	}
	
	private void buildUI() {
		borderPane = new BorderPane();
		textFlow = new TextFlow();
		scene = new Scene(borderPane);
		closeButton = new Button("Close");
		
		ButtonBar buttonBar = new ButtonBar();
		buttonBar.setPadding(new Insets(2, 10, 10, 0));
		buttonBar.getButtons().add(closeButton);
		
		borderPane.setCenter(textFlow);
		borderPane.setBottom(buttonBar);
		
		Insets insets = new Insets(10);
		BorderPane.setMargin(textFlow, insets);
		
		Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
		double screenH = primaryScreenBounds.getHeight();
		
		// Size follows the primary screen's usable height. For example, 1000 px gives a stage 800
		// px high and 600 px wide.
		double stageH = 0.8 * screenH;
		double stageW = 0.75 * stageH;
		
		stage = new Stage();
		stage.setTitle("What's New in Acme Studio, Version " + AppVersion.getAppVersion());
		stage.getIcons().add(new Image(Objects.requireNonNull(getClass().getResourceAsStream("icons/QPS_16x16.png"))));
		stage.setScene(scene);
		stage.setWidth(stageW);
		stage.setHeight(stageH);
		stage.setResizable(true);
		// The owner is fixed when the singleton is built, using whatever primaryStage holds at
		// that moment.
		stage.initOwner(Globals.primaryStage);
		JavaFXUtilities.centreStage(stage, stageW, stageH);
		stage.setAlwaysOnTop(true);
	}
	
	private void initialise() {
		// Nothing to do here at present
	}
	
	private void addListeners() {
		closeButton.setOnAction(e -> closeButton());
		// Closing with the window's own close control also counts as having read the notes.
		stage.setOnCloseRequest(e -> closeButton());
	}
	
	/**
	 * Remember the fact that we've shown this to the user 
	 */
	private void closeButton() {
		hide();
		// This persists the flag so that showWhatsNewNotification stops offering the window.
		AppProperties.getInstance().setHasWhatsNewWindowBeenShown(true);
	}
	
	private void setWhatsNewText() {
		
		List<TextBlock> textSections = whatsNewTextSections();
		
		// If the file can't be read, the text from any earlier show stays in place.
		if (textSections == null) return;
		
		// The window is reused, so old blocks are cleared to avoid duplicating them on each show.
		textFlow.getChildren().clear();
		
		for (TextBlock textBlock : textSections) {
			String header   = textBlock.header;
			String text     = textBlock.text;
			
			Text headerText = new Text(header);
			headerText.setFont(Font.font("Helvetica", FontWeight.BOLD, 12));
			textFlow.getChildren().add(headerText);
			
			Text sectionText = new Text(text);
			textFlow.getChildren().add(sectionText);
		}
	}
	
	/**
	 * Opens the file whats-new.txt and returns its contents as a list of TextBlock objects.
	 * @return - the list of TextBlock objects if the file could be read
	 * 			 null if the file could not be found, or a problem reading the file
	 */
	private List<TextBlock> whatsNewTextSections() {
		List<TextBlock> sections = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		
		// Starting at -1 makes the first marker 0, which has no earlier section to close.
		int sectionCounter = -1;
		
		File file = new File(CommonFiles.getApplicationDirectoryFile(), "whats-new.txt");
		try (FileInputStream fstream = new FileInputStream(file);
				BufferedReader br = new BufferedReader(new InputStreamReader(fstream))) {
			String line;
			//noinspection NestedAssignment
			while ((line = br.readLine()) != null) {
		
				// Any line containing "***" anywhere becomes a header, and every "***" in it is
				// removed. Lines before the first marker are never flushed, so they end up at the
				// start of the first section's text.
				if (line.contains("***")) {
					sectionCounter++;
					
					// If this is not the first sections we have found, then add the previously built section
					if (sectionCounter > 0) {
						sections.getLast().text = sb.toString();
						sb.setLength(0); // Clear the StringBuilder so that we can write the next chunk of text
					}
					
					// Remove the *** markers and any whitespace at the start or end of the string
					String sectionHeader = line.replace("***", "");
					sectionHeader = sectionHeader.trim();
					sections.add(new TextBlock());
					sections.getLast().header = sectionHeader;
				} else {
					sb.append(line);
					// readLine strips line endings, so they are put back to keep the paragraphs.
					sb.append("\n");
				}
			}
			
			// Add the last section - we have nothing to indicate this is where the file ends
			if (!sections.isEmpty()) {
				sections.getLast().text = sb.toString();
			}
			sb.setLength(0);
			
			br.close();
			fstream.close();

		} catch (IOException ex) {
			// Null tells setWhatsNewText to leave the display unchanged.
			return null;
		}
		
		return sections;
	}
	
	private void show() {
		setWhatsNewText();

		Window owner = stage.getOwner();

		// Moving onto the owner first makes centerOnScreen centre on the owner's monitor.
		if (owner != null && owner.isShowing()) {
			stage.setX(owner.getX());
			stage.setY(owner.getY());
		}

		stage.centerOnScreen();
		stage.show();
		// The singleton may already be open behind other windows.
		stage.toFront(); //bring to front
	}
	
	private void hide() {
		stage.hide();
	}

	/**
	 * Forces the 'What's New' dialog to open up - static method intended to allow this to be called from anywhere in the codebase
	 */
	public static void showWindow () {
		getInstance().show();
	}
	
	public static void showWhatsNewNotification () {
		// Both the Open button path and the dismiss callback set this flag, so the notification is
		// offered only until one of them happens.
		if (AppProperties.getInstance().getHasWhatsNewWindowBeenShown()) return;
		
		// LinkedHashMap keeps the buttons in insertion order.
		Map<String, EventHandler<ActionEvent>> additionalButtonActions = new LinkedHashMap<>();
		additionalButtonActions.put("Open", event -> showWindow());
		UserMessageDialog.show("What's New in Acme Studio", "Read what's new in the latest version of Acme Studio", "information", 
				additionalButtonActions, UserMessageDialog.DuplicateBehaviour.REPLACE,
				UserMessageDialog.DialogShowBehaviour.ALWAYS_SHOW, UserMessageDialog.NotificationBehaviour.ACTIVE,
				() -> AppProperties.getInstance().setHasWhatsNewWindowBeenShown(true));
	}
	
	private static class TextBlock {
		protected String header;
		protected String text;
		
		@Override
		public String toString () {
			return "TextBlock [header=" + header + ", text=" + text + "]";
		}
	}
}
