package CCS.fw;

import java.io.File;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.DirectoryChooser;
import javafx.stage.Window;

/**
 * Downloads a firmware update file into a directory the user chooses.
 */
public class FWUpdater {

	private final Window owner;
	private File downloadDirectory;

	/**
	 * @param owner window the dialogs belong to; null for none (the connection window may open
	 * before the main window has a scene)
	 */
	public FWUpdater(Window owner) {
		this.owner = owner;
	}

	/**
	 * Asks for the download directory. False when the user chose none.
	 */
	public boolean getDownloadDirectory() {
		DirectoryChooser chooser = new DirectoryChooser();
		chooser.setTitle("Choose Download Directory for the Firmware Update");
		downloadDirectory = chooser.showDialog(owner);
		return downloadDirectory != null;
	}

	public void showErrorDialog() {
		Alert alert = new Alert(Alert.AlertType.ERROR);
		alert.initOwner(owner);
		alert.setTitle("Firmware Update");
		alert.setHeaderText("No download directory");
		alert.setContentText("A directory must be chosen to download the firmware update into.");
		alert.showAndWait();
	}

	/**
	 * When the update file is already in the directory the user decides whether to download it
	 * again. True to go on with the download.
	 */
	public boolean checkIfUpdateFileAlreadyExists(VersionBlock versionBlock) {
		File target = targetFile(versionBlock);
		if (!target.exists()) {
			return true;
		}
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.initOwner(owner);
		alert.setTitle("Firmware Update");
		alert.setHeaderText("The update file already exists");
		alert.setContentText(target.getAbsolutePath() + " already exists. Download it again?");
		alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);
		Optional<ButtonType> answer = alert.showAndWait();
		return answer.isPresent() && answer.get() == ButtonType.YES;
	}

	public void downloadUpdate(VersionBlock versionBlock) {
		FWUpdateDownloadDialog dialog = new FWUpdateDownloadDialog(versionBlock.getLink(), downloadDirectory);
		dialog.show();
		dialog.startDownload();
	}

	/**
	 * The file the download is saved as: the last path segment of the link, as
	 * FWUpdateDownloadDialog names it.
	 */
	File targetFile(VersionBlock versionBlock) {
		return new File(downloadDirectory, new File(versionBlock.getLink()).getName());
	}
}
