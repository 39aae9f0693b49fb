/*
 * Reads and writes the rows of the synthetic channel functions table as XML with a
 * SyntheticChannelFunctions root, where each SyntheticChannelFunction element carries displayName,
 * displayGroup and functionName attributes and a FunctionArguments child whose attributes are
 * named argument_0, argument_1 and so on. Loading parses a chosen path, or the synthfuncs.scf file
 * in an archived device's recording directory, and appends rows not already in the table. Saving
 * either writes the current table to a file picked in a save dialog, or after a five second delay
 * hands the built DOM to the archive configuration. The last directory used by a load or a save
 * dialog is shared between the two paths to seed the next dialog.
 */
package application.chartWindow.tabPanes.controls.synchls;

import application.ChartWindowController;
import application.Globals;

import deviceUI.DeviceConfigurationArchive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javafx.collections.ObservableList;
import javafx.stage.FileChooser;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import properties.AppProperties;

import device.virtualDevice.ArchivedDevice;

public class FileHandler {

    private static final Logger LOGGER = Logger.getLogger(FileHandler.class.getName());

    /**
     * Shared by load and save: loading adds rows to its channelFunctionsTable and saving
     * serialises that table's items.
     */
    private final SyntheticChannelsControl syntheticChannelsControl;
    private static final String SCF_EXTENSION = "scf";
    /**
     * Null until a load runs or a save dialog returns a file; saveFunctions falls back to
     * application properties while it is null.
     */
    private String previousDir = null;

    public FileHandler(SyntheticChannelsControl syntheticChannelsControl) {
        this.syntheticChannelsControl = syntheticChannelsControl;
    }

    /**
     * Load Synthetic Channel Functions from a scf file or archived device
     * @param path of file, used when the device is responding
     */
    public void loadFunctions(String path) {
        ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
        File file = null;

        // A responding device reads the given path; otherwise the device is taken to be an
        // ArchivedDevice and the fixed synthfuncs.scf beside its recording is read, and the path
        // argument is ignored.
        if(chartWindowController.getVirtualDevice().isDeviceResponding()) {
            file = new File(String.valueOf(Paths.get(path)));
        } else {
            file = new File(
                    Paths.get(
                            (((ArchivedDevice) chartWindowController.getVirtualDevice()).getArchiveConfig().getRecordingDir()),
                            "synthfuncs.scf").toString());
        }

        if (file != null) {
            // Remembered so the next save dialog opens in the folder the functions came from.
            previousDir = file.getParent();

            try (InputStream is = Files.newInputStream(file.toPath())) {

                // Read XML
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                // With this feature set, any input containing a DOCTYPE declaration fails to parse
                // with a SAXException, which the catch below logs.
                documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

                Document document = documentBuilder.parse(is);
                document.getDocumentElement().normalize();
                NodeList nList = document.getElementsByTagName("SyntheticChannelFunctions");


                for (int i = 0; i < nList.getLength(); i++) {
                    Node node = nList.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) node;
                        NodeList functionsNList = element.getElementsByTagName("SyntheticChannelFunction");

                        for (int j = 0; j < functionsNList.getLength(); j++) {
                            Node functionNode = functionsNList.item(j);
                            Element functionElement = (Element) functionNode;

                            String displayName = functionElement.getAttribute("displayName");
                            String displayGroup = functionElement.getAttribute("displayGroup");
                            String functionName = functionElement.getAttribute("functionName");
                            NodeList functionArgumentsNList = functionElement.getElementsByTagName("FunctionArguments");
                            Element functionArgumentElement = (Element) functionArgumentsNList.item(0);

                            NamedNodeMap functionArgAttributes = functionArgumentElement.getAttributes();
                            // Fixed-size list with one null slot per attribute, filled by index
                            // taken from each attribute name rather than by attribute order, so
                            // indices must run from 0 to count minus one for every slot to be
                            // filled.
                            List<String> functionArgumentValues = Arrays.asList(new String[functionArgAttributes.getLength()]);

                            // Attributes are named "argument_<index>"
                            for (int k = 0; k < functionArgAttributes.getLength(); ++k) {
                                Attr attribute = (Attr) functionArgAttributes.item(k);
                                String attributeName = attribute.getName();
                                String attributeValue = attribute.getValue();
                                // Takes the text after the first underscore, e.g. "argument_2"
                                // gives "2", so argument_0="chan1", argument_1="Auto",
                                // argument_2="2.5" yields ["chan1", "Auto", "2.5"].
                                String parameterIndexStr = attributeName.substring(attributeName.indexOf("_") + 1);
                                int parameterIndex = Integer.parseInt(parameterIndexStr);
                                functionArgumentValues.set(parameterIndex, attributeValue);
                            }

                            // getTable next entry
                            ChannelFunctionsTableRowEntry newEntry = syntheticChannelsControl.channelFunctionsTable.generateNextEntry();
                            newEntry.setChannelName(displayName);
                            newEntry.setGroupName(displayGroup);
                            newEntry.setFunctionName(functionName);
                            newEntry.setFunctionArguments(functionArgumentValues);
                            // The command expression is rebuilt from the parsed values, so it
                            // always matches the loaded name, group, function and arguments.
                            newEntry.setCommandExpression(
                                    SyntheticChannelCommandUtils.generateCreateCommandString(
                                            displayName, displayGroup, functionName, functionArgumentValues));

                            // Rows whose display name and group already appear in the table are
                            // skipped, so loading the same file twice adds nothing the second
                            // time.
                            boolean rowAlreadyInTable = syntheticChannelsControl.channelFunctionsTable.isAlreadyTableDisplayNameGroup(newEntry);
                            if (!rowAlreadyInTable) {
                                syntheticChannelsControl.channelFunctionsTable.addRow(newEntry);
                            }
                            // Runs for every firFilter entry, including ones just skipped as
                            // duplicates, passing the entry to the table's filter input validator.
                            if(functionName.equals("firFilter")) {
                                syntheticChannelsControl.channelFunctionsTable.filterInputValidator.isValid(newEntry);
                            }
                        }
                    }
                }
            } catch (SAXException | IOException | ParserConfigurationException e) {
                // Only parse, I/O and parser configuration errors reach here; rows added before
                // the failure stay in the table.
                LOGGER.severe("Failed to load synthetic channel definitions from file");
            }
        }
    }

    public void saveFunctions(boolean saveToRecDir) {
        FileChooser fileChooser = new FileChooser();
        // Initial directory falls back from the last used folder, to the stored previous user
        // directory, to the configured file directory; if all are null the chooser keeps its own
        // default.
        String fileDirectory = previousDir;
        if (fileDirectory == null) {
            AppProperties appProperties = AppProperties.getInstance();
            fileDirectory = appProperties.getPreviousUserDirectory();
            if (fileDirectory == null) {
                fileDirectory = appProperties.getFileDirectory();
            }
        }
        if (fileDirectory != null) {
            fileChooser.setInitialDirectory(new File(fileDirectory));
        }
        FileChooser.ExtensionFilter scfExtFilter = new FileChooser.ExtensionFilter("Synthetic Ch. Functions (.scf)"
                , "*."+SCF_EXTENSION);
        fileChooser.getExtensionFilters().add(scfExtFilter);
        fileChooser.setTitle("Save Synthetic Functions");

        File selectedFile = null;
        // Interactive path: a cancelled dialog returns null and nothing is written.
        if(!saveToRecDir) {
            selectedFile = fileChooser.showSaveDialog(Globals.primaryStage);
            if (selectedFile == null) {
                return;
            }
            previousDir = selectedFile.getParent();

            String selectedExt = fileChooser.getSelectedExtensionFilter().getDescription();
            // Appends the extension only when the .scf filter is selected and the name lacks it,
            // e.g. "funcs" becomes "funcs.scf" while "funcs.scf" is kept.
            if (selectedExt.equals(scfExtFilter.getDescription()) && !selectedFile.getName().endsWith("."+SCF_EXTENSION)) {
                selectedFile = new File(selectedFile.getParent(), selectedFile.getName() + "."+SCF_EXTENSION);
            }
            String xmlFilePath = selectedFile.getAbsolutePath();
            saveSelectedFileXML(saveToRecDir, xmlFilePath);
        } else {
            // Store the functions with the recording after a short delay
            ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
            Runnable task = new Runnable() {
                @Override
                public void run() {

                    // Creates synthfuncs.scf in the current device's recording directory if
                    // missing, so the archive has the file in place before the DOM is handed over.
                    DeviceConfigurationArchive deviceConfigurationArchive = Globals.qpsMainController.getDevice().getInitialConfig();
                    deviceConfigurationArchive.createFileIfNotExists(deviceConfigurationArchive.getRecordingDir(), "synthfuncs."+SCF_EXTENSION);

                    File selectedFile = new File(
                            Paths.get(
                                    (deviceConfigurationArchive.getRecordingDir()),
                                    "synthfuncs."+SCF_EXTENSION).toString());

                    String xmlFilePath = selectedFile.getAbsolutePath();
                    saveSelectedFileXML(saveToRecDir, xmlFilePath);
                }
            };
            executorService.schedule(task, 5, TimeUnit.SECONDS);
            // Shutdown stops new submissions, but a ScheduledThreadPoolExecutor by default still
            // runs delayed tasks already scheduled, so the save still happens and the thread then
            // ends.
            executorService.shutdown();
        }
    }

    /**
     * Builds the DOM from the table items in their displayed order, writing argument_j for each
     * list position j, the same naming the loader parses back into index j.
     */
    private void saveSelectedFileXML(boolean saveToRecDir, String xmlFilePath) {

        try {
            // Constructing the XML document
            DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
            Document document = documentBuilder.newDocument();

            Element root = document.createElement("SyntheticChannelFunctions");
            // The version attribute is written but not read by loadFunctions.
            root.setAttribute("version", "1.0");
            document.appendChild(root);

            // getTable Synthetic Channels Control Data
            ChannelFunctionsTable channelFunctionsTable = syntheticChannelsControl.channelFunctionsTable;
            ObservableList<ChannelFunctionsTableRowEntry> tableItems = channelFunctionsTable.getTable().getItems();
            for (ChannelFunctionsTableRowEntry tableRow : tableItems) {
                String chName = tableRow.getChannelName();
                String displayGrp = tableRow.getGroupName();
                String functionName = tableRow.getFunctionName();
                List<String> functionArguments = tableRow.getFunctionArguments();

                Element functionElement = document.createElement("SyntheticChannelFunction");
                functionElement.setAttribute("displayName", chName);
                functionElement.setAttribute("displayGroup", displayGrp);
                functionElement.setAttribute("functionName", functionName);

                Element functionArgumentsElement = document.createElement("FunctionArguments");
                for (int j = 0; j < functionArguments.size(); ++j) {
                    functionArgumentsElement.setAttribute("argument_" + j, functionArguments.get(j));
                }
                functionElement.appendChild(functionArgumentsElement);
                root.appendChild(functionElement);
            }

            // Write to file, or hand the DOM to the archive configuration
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource domSource = new DOMSource(document);
            StreamResult streamResult = new StreamResult(new File(xmlFilePath));
            // Only the dialog path writes the file at xmlFilePath; the recording path passes the
            // DOM source to the archive configuration and leaves the stream result unused.
            if(!saveToRecDir) {
                transformer.transform(domSource, streamResult);
            } else {
                Globals.qpsMainController.getArchiveConfig().setSynthChanDOM(domSource);
            }

        } catch (ParserConfigurationException  | TransformerException pce ) {
            LOGGER.severe("Failed to save synthetic channels to file");
        }
    }
}
