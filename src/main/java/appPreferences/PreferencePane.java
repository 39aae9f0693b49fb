package appPreferences;

import application.Globals;

import java.io.File;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.DirectoryChooser;

/**
 * One page of the preferences window: rows of a label and a control. Changes are written to the
 * properties as they are made; the window calls onShow before the page is shown, onCancel to put
 * back what onShow saw, onDefault for the page's defaults, and onClose (false, with errorMsg set,
 * keeps the window open).
 */
public abstract class PreferencePane extends GridPane {

	private final String title;
	private int row = 0;

	/**
	 * Why onClose refused to close, shown to the user.
	 */
	protected String errorMsg = "";

	public PreferencePane(String title) {
		this.title = title;
		setHgap(10);
		setVgap(8);
		setPadding(new Insets(12));
	}

	public String getTitle() {
		return title;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public abstract void onShow();

	public abstract void onCancel();

	public abstract boolean onClose();

	public abstract void onDefault();

	protected void addTitleRow(String text, boolean separatorAbove) {
		if (separatorAbove) {
			add(new Separator(), 0, row++, 2, 1);
		}
		Label titleLabel = new Label(text);
		titleLabel.setFont(Font.font(null, FontWeight.BOLD, 13));
		add(titleLabel, 0, row++, 2, 1);
	}

	protected void addComponentRow(String labelText, Node component) {
		Label label = new Label(labelText);
		GridPane.setHalignment(label, HPos.RIGHT);
		add(label, 0, row);
		add(component, 1, row++);
	}

	protected void addSpanningComponentRow(Node component) {
		add(component, 0, row++, 2, 1);
	}

	/**
	 * Adds a row with the text field and its browse button; a directory chosen with the button is
	 * put in the field and handed to onSelected.
	 *
	 * @param initialDirectory the directory the chooser opens at
	 */
	protected void setupDirectoryChooser(String labelText, TextField textField, Button browseButton,
			Supplier<String> initialDirectory, Consumer<String> onSelected) {
		textField.setPrefWidth(289.0);
		browseButton.setOnAction(event -> {
			DirectoryChooser directoryChooser = new DirectoryChooser();
			directoryChooser.setTitle(labelText);
			File initial = new File(initialDirectory.get());
			if (initial.isDirectory()) {
				directoryChooser.setInitialDirectory(initial);
			}
			File selected = directoryChooser.showDialog(getScene() != null ? getScene().getWindow() : Globals.primaryStage);
			if (selected != null) {
				textField.setText(selected.getAbsolutePath());
				onSelected.accept(selected.getAbsolutePath());
			}
		});
		HBox container = new HBox(10, textField, browseButton);
		container.setAlignment(Pos.CENTER_LEFT);
		addComponentRow(labelText, container);
	}

	/**
	 * Hands the path to save when it names a readable and writable directory; otherwise sets
	 * errorMsg.
	 *
	 * @return whether the path was accepted
	 */
	protected boolean validateAndSaveDirectory(String name, String path, Consumer<String> save) {
		if (path == null || path.isBlank()) {
			errorMsg = "The " + name + " must be given.";
			return false;
		}
		File directory = new File(path.trim());
		if (!directory.exists()) {
			errorMsg = "The " + name + " does not exist.";
			return false;
		}
		if (!directory.isDirectory()) {
			errorMsg = "The " + name + " is a file, not a directory.";
			return false;
		}
		if (!directory.canRead() || !directory.canWrite()) {
			errorMsg = "The " + name + " is not readable and writable.";
			return false;
		}
		save.accept(directory.getAbsolutePath());
		return true;
	}
}
