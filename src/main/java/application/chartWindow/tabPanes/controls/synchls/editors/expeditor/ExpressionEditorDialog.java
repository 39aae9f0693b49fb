/*
 * Builds a window-modal JavaFX editor for a synthetic channel's expression. The starting text
 * comes either from the "expression" value held by the owning SyntheticChannelEditorDialog's
 * fixed-value list editor or from a string the caller supplies. Each constructor runs buildUI,
 * initialise and addListeners in that order, because the later two fill and wire controls that
 * only buildUI creates. Validate and Save both trim the text and pass it through
 * ExpressionHandler.removeNewLinesFromExpression, so the check runs on exactly the text Save would
 * store. The nested InfoPopup and AdditionalFunctionsPopup build PopOver help panels, and
 * InfoPopup reads the dialog's expEvaluatorType to choose its reference links.
 */
package application.chartWindow.tabPanes.controls.synchls.editors.expeditor;

import appBase.AboutDialog;

import application.chartWindow.tabPanes.controls.synchls.editors.FixedValueListEditor;
import application.chartWindow.tabPanes.controls.synchls.editors.SourceChannelGrowableListEditor;
import application.chartWindow.tabPanes.controls.synchls.editors.SyntheticChannelEditorDialog;

import com.quarch.jfxutils.JavaFXUtilities;
import com.quarch.qc.channelFunctions.ExpEvaluatorType;

import java.util.List;
import java.util.Objects;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Border;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.controlsfx.control.PopOver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.Utilities;

/**
 * Owns one Stage that is built once per instance and shown or hidden on demand. Closing the
 * window, Cancel and Save all hide the stage rather than close it, so the same instance can be
 * shown again with its controls intact.
 */
public class ExpressionEditorDialog
{
    private final Logger LOGGER = LoggerFactory.getLogger(ExpressionEditorDialog.class);

    /**
     * The owning dialog. It supplies the owner stage, the dependent channel list shown in the
     * grid, and the fixed-value list editor that Save writes the expression back into.
     */
    protected SyntheticChannelEditorDialog syntheticChannelEditorDialog;
    private final Stage ownerStage;
    /**
     * Read only by initialise to seed the text area. Save never updates it, so after a save it no
     * longer matches what is stored.
     */
    private final String expression;
    /**
     * Both constructors set this to JANINO. InfoPopup reads it when it is built, so a change here
     * affects only popups created afterwards.
     */
    protected ExpEvaluatorType expEvaluatorType;

    protected AnchorPane anchorPane;
    protected VBox vbox;
    protected GridPane channelsGrid;
    protected TextArea expressionTextArea;
    protected Button validateButton;
    protected TextArea validateTextArea;
    protected ButtonBar buttonBar;
    protected Button saveButton;
    protected Button cancelButton;
    protected Button infoButton;
    /**
     * Created in buildUI. Every later action (show, hide, save, cancel) works on this one stage.
     */
    protected Stage stage;

    //=============================================================================================================

    public ExpressionEditorDialog(SyntheticChannelEditorDialog syntheticChannelEditorDialog)
    {
        // The owner stage is taken from the parent dialog here, before buildUI, which passes it to
        // initOwner.
        this.syntheticChannelEditorDialog = syntheticChannelEditorDialog;
        this.ownerStage = syntheticChannelEditorDialog.getStage();
        // Assigned before buildUI and initialise because initialise reads this final field to fill
        // the text area.
        this.expression = extractExpression(syntheticChannelEditorDialog);

        this.expEvaluatorType = ExpEvaluatorType.JANINO;

        // The order is required: initialise adds rows to channelsGrid and text to
        // expressionTextArea, and addListeners sets handlers on buttons, and all of these are null
        // until buildUI has run.
        buildUI();
        initialise();
        addListeners();
    }

    //=============================================================================================================

    public ExpressionEditorDialog(SyntheticChannelEditorDialog syntheticChannelEditorDialog, String expression)
    {
        // Same setup as the other constructor, but it skips the fixed-value lookup, so the
        // caller's text is shown even if it differs from the stored value.
        this.syntheticChannelEditorDialog = syntheticChannelEditorDialog;
        this.ownerStage = syntheticChannelEditorDialog.getStage();
        this.expression = expression;

        this.expEvaluatorType = ExpEvaluatorType.JANINO;

        buildUI();
        initialise();
        addListeners();
    }

    //=============================================================================================================

    private void buildUI()
    {
        // Inner controls use prefW-20, which is 480, so that with the VBox's 10 px padding on the
        // left and right they fit inside the 500-wide pane.
        double prefW = 500;
        double prefH = 600;

        // anchor pane
        anchorPane = new AnchorPane();
        anchorPane.setPrefWidth(prefW);
        anchorPane.setPrefHeight(prefH);

        // v-box to contain the controls
        vbox = new VBox();
        vbox.setPadding(new Insets(10,10,10,10));
        vbox.setPrefWidth(prefW);
        vbox.setPrefHeight(prefH);

        // ...grid for source channels
        channelsGrid = new GridPane();
        channelsGrid = new GridPane();
        channelsGrid.setPrefWidth(prefW-20);
        // The grid's preferred height is 200. The rows added per dependent channel in initialise
        // can exceed it, and gridScrollPane then provides scrolling.
        channelsGrid.setPrefHeight(200);
        channelsGrid.setPadding(new Insets(5,0,0,0));
        channelsGrid.setHgap(10);
        channelsGrid.setVgap(10);

        // ...wrap grid in a scroll pane
        ScrollPane gridScrollPane = new ScrollPane();
        gridScrollPane.setPadding(new Insets(10,10,0,0));
        gridScrollPane.setContent(channelsGrid);

        // ...titled panel wrapper for grid
        TitledPane channelsTitledPane = new TitledPane("Dependent Channels", gridScrollPane);
        // Each section is a fixed, non-collapsible, non-animated TitledPane that stays expanded,
        // so its content is always visible.
        channelsTitledPane.setCollapsible(false);
        channelsTitledPane.setExpanded(true);
        channelsTitledPane.setAnimated(false);
        channelsTitledPane.setPadding(new Insets(0,0,5,0));

        // expression text area
        expressionTextArea = new TextArea();
        // Font.getFontNames lists the installed font names. Courier New is applied only when it is
        // present; otherwise the TextArea keeps its default font.
        List<String> fontNames = Font.getFontNames();

        // change font if available
        if (fontNames.contains("Courier New"))
        {
            Font font = Font.font("Courier New", FontWeight.NORMAL, 12);
            expressionTextArea.setFont(font);
        }

        expressionTextArea.setPadding(new Insets(5));
        // Wrapping keeps a long single-line expression readable within the 480-wide area.
        expressionTextArea.setWrapText(true);
        expressionTextArea.setPrefWidth(prefW-20);
        expressionTextArea.setPrefHeight(200);

        // ...wrap text area in a scroll pane
        ScrollPane textAreaScrollPane = new ScrollPane();
        textAreaScrollPane.setPadding(new Insets(10,10,0,0));
        textAreaScrollPane.setContent(expressionTextArea);

        // ...titled panel wrapper for text area
        TitledPane expressionTitledPane = new TitledPane("Expression", textAreaScrollPane);
        expressionTitledPane.setCollapsible(false);
        expressionTitledPane.setExpanded(true);
        expressionTitledPane.setAnimated(false);
        expressionTitledPane.setPadding(new Insets(0,0,5,0));

        // ...validate button
        validateButton = new Button("Validate");

        // ...validate text area
        validateTextArea = new TextArea();
        // Receives the pass or fail message from validate. It is not made read-only here.
        validateTextArea.setPadding(new Insets(5));
        validateTextArea.setWrapText(true);
        validateTextArea.setPrefWidth(prefW-20);
        validateTextArea.setPrefHeight(100);

        // ...validate vbox
        VBox validationVBox = new VBox();
        validationVBox.setPadding(new Insets(10,0,0,10));
        validationVBox.setPrefWidth(prefW-20);
        validationVBox.getChildren().addAll(validateButton, validateTextArea);

        // ...titled panel wrapper for controls
        TitledPane validationTitledPane = new TitledPane("Expression Validation", validationVBox);
        validationTitledPane.setCollapsible(false);
        validationTitledPane.setExpanded(true);
        validationTitledPane.setAnimated(false);
        validationTitledPane.setPadding(new Insets(0,0,5,0));

        // ...save, cancel and info buttons
        saveButton = new Button("Save");
        cancelButton = new Button("Cancel");
        // buildInfoButton assigns the infoButton field. It must run before the button bar below
        // adds infoButton, or a null would be added.
        buildInfoButton();

        // Add Save, Cancel and Info buttons to a button bar
        ButtonBar buttonBar = new ButtonBar();
        buttonBar.setPrefWidth(prefW-20);
        buttonBar.setPadding(new Insets(10,10,0,0));
        // No ButtonData is set on these buttons, so the ButtonBar arranges them using its own
        // default handling.
        buttonBar.getButtons().addAll(saveButton, cancelButton, infoButton);

        // Add the titled panes and button bar to the VBox
        vbox.getChildren().add(channelsTitledPane);
        vbox.getChildren().add(expressionTitledPane);
        vbox.getChildren().add(validationTitledPane);
        vbox.getChildren().add(buttonBar);

        // VBox added to AnchorPane
        anchorPane.getChildren().add(vbox);

        // ...scene and stage
        Scene scene = new Scene(anchorPane);
        stage = new Stage();
        stage.setTitle("Expression Editor");
        // requireNonNull makes a missing icon resource fail here with a NullPointerException
        // instead of passing a null URL to Image.
        stage.getIcons().add(new Image(Objects.requireNonNull(AboutDialog.getInstance().getClass().getResource("icons/QPS_16x16.png")).toExternalForm()));
        stage.setScene(scene);
        // initOwner must be called before the stage is first shown. WINDOW_MODAL then blocks input
        // to ownerStage and its owner chain while this stage is visible.
        stage.initOwner(ownerStage);
        stage.initModality(Modality.WINDOW_MODAL);
        // The stage is not resizable, so the preferred sizes set above fix the window's layout.
        stage.setResizable(false);
        // Because cancel only hides the stage, closing the window discards edits exactly as the
        // Cancel button does.
        stage.setOnCloseRequest(event -> cancel()); // auto-cancel on window close event
    }

    //=============================================================================================================

    private void buildInfoButton()
    {
        // A radius of 10 gives a 20 px circle. The min and max sizes of 2*radius (20) below then
        // cap the earlier 30 px preferred width and height, so the button renders at 20 by 20.
        double radius = 10.0;
        Circle circle = new Circle(radius);
        circle.setStyle("-fx-fill: -fx-focus-color");
        circle.relocate(0, 0);
        infoButton = new Button("?");
        double buttonWH = 30;
        infoButton.setPrefWidth(buttonWH);
        infoButton.setPrefHeight(buttonWH);
        infoButton.setMaxWidth(buttonWH);
        infoButton.setMaxHeight(buttonWH);
        infoButton.setOnAction(event -> info());
        infoButton.setStyle("-fx-fill: -fx-focus-color");
        infoButton.setShape(circle);
        infoButton.setMinSize(2.0 * radius, 2.0 * radius);
        infoButton.setMaxSize(2.0 * radius, 2.0 * radius);
        // Because radius is a double, size becomes "20.0", and the CSS receives "20.0px".
        String size = String.valueOf(2 * radius);
        // An inline setStyle replaces the whole previous style string. This one draws a
        // focus-coloured round background, with background radius 10px, and no padding, so the "?"
        // fits inside the 20 px circle.
        infoButton.setStyle("-fx-background-radius: " + radius + "px; -fx-min-width: " + size + "px; -fx-min-height: " + size + "px; -fx-max-width: " + size + "px; -fx-max-height: " + size + "px; -fx-background-color: -fx-focus-color;-fx-background-insets: 0px; -fx-padding: 0px;");
    }

    //=============================================================================================================

    private void initialise()
    {
        // The dependent channels come from the parent dialog's current source channel list. An
        // empty list leaves the grid with no rows.
        SourceChannelGrowableListEditor sourceChannelGrowableListEditor = syntheticChannelEditorDialog.getSourceChannelGrowableChannelListEditor();
        List<String> dependentChannels = sourceChannelGrowableListEditor.getOutputValues();
        int numberDependentChannels = dependentChannels.size();

        // channels grid
        for (int i=0; i<numberDependentChannels; i++)
        {
            // The label "ch" + i matches the variable name an expression uses for the channel at
            // index i. For example, the third channel (i=2) is shown as "ch2 =".
            String chVar = "ch"+i+" =";
            String dependentChannel = dependentChannels.get(i);
            // String.replace removes every "chan" that directly precedes "(". For example,
            // "chan(A)" is shown as "(A)".
            String chGrp = dependentChannel.replace("chan(", "(");
            // Column 0 holds the variable label and column 1 the channel text, one row per channel
            // index.
            channelsGrid.add(new Label(chVar), 0, i);
            channelsGrid.add(new Label(chGrp), 1, i);
        }

        // expression text area
        String s = ExpressionHandler.addNewLinesToExpression(expression);
        expressionTextArea.setText(s);
    }

    //=============================================================================================================

    private void addListeners()
    {
        // Handlers are attached only after buildUI and initialise have run, so no event can fire
        // before the grid and text area are populated.
        validateButton.setOnAction(event -> validate());
        saveButton.setOnAction(event -> save());
        cancelButton.setOnAction(event -> cancel());
    }

    //=============================================================================================================

    private String extractExpression(SyntheticChannelEditorDialog syntheticChannelEditorDialog)
    {
        // Reads the value stored under the "expression" key. saveExpression writes back under the
        // same key, so a later extractExpression sees the saved text.
        FixedValueListEditor fixedValueListEditor = syntheticChannelEditorDialog.getFixedValueListEditor();
        return fixedValueListEditor.getCurrentValue("expression");
    }

    //=============================================================================================================

    private void saveExpression(SyntheticChannelEditorDialog syntheticChannelEditorDialog, String expression)
    {
        FixedValueListEditor fixedValueListEditor = syntheticChannelEditorDialog.getFixedValueListEditor();
        fixedValueListEditor.setCurrentValue("expression", expression);
    }

    //=============================================================================================================

    private void validate()
    {
        // Applies the same trim and newline removal as save, so the check covers exactly the
        // string that Save would store.
        String expText = expressionTextArea.getText();
        expText = expText.trim();
        expText = ExpressionHandler.removeNewLinesFromExpression(expText);
        // A new ExpressionHandler is built on every click, so no parse state carries over between
        // validations.
        ExpressionHandler expHandler = new ExpressionHandler(expText, expEvaluatorType);

        // Validation has two stages, parse and then validate. Each failure writes the handler's
        // error message and returns early, so the success message appears only after both stages
        // pass.
        boolean parseOK = expHandler.parseExpression();

        if (!parseOK)
        {
            String errorMsg = expHandler.getErrorMsg();
            String failedMsg = "The expression failed validation. " + errorMsg;
            validateTextArea.setText(failedMsg);
            return;
        }

        // Reached only when parsing succeeded, so validate here runs on an already parsed
        // expression.
        boolean isValid = expHandler.validate();

        if (!isValid)
        {
            String errorMsg = expHandler.getErrorMsg();
            String failedMsg = "The expression failed validation. " + errorMsg;
            validateTextArea.setText(failedMsg);
            return;
        }

        String successMsg = "The expression passed validation";
        validateTextArea.setText(successMsg);
    }

    //=============================================================================================================

    private void save()
    {
        // Save does not call validate. The normalised text is stored whether or not it would pass
        // validation.
        String expText = expressionTextArea.getText();
        expText = expText.trim();
        expText = ExpressionHandler.removeNewLinesFromExpression(expText);
        // The value is written into the parent dialog's fixed-value editor. The stored text
        // therefore has its newlines removed, while the text area keeps the edited form.
        saveExpression(syntheticChannelEditorDialog, expText);
        // hide, not close, so show can reopen this same stage with the current text and validation
        // message still in place.
        stage.hide();
    }

    //=============================================================================================================

    private void cancel() { stage.hide(); }

    //=============================================================================================================

    public void hide() { stage.hide(); }

    //=============================================================================================================

    public void show()
    {
        // The stage is shown first, then placed beside ownerStage by
        // JavaFXUtilities.positionAlongsideOwner.
        stage.show();
        JavaFXUtilities.positionAlongsideOwner(stage, ownerStage);
    }

    //=============================================================================================================

    private void info()
    {
        // A fresh InfoPopup is built on each click. Its links therefore always reflect the current
        // expEvaluatorType.
        InfoPopup infoPopup = new InfoPopup(this);
        // The PopOver is anchored to the info button, with its arrow at the bottom left.
        infoPopup.show(infoButton);
    }

    //=============================================================================================================

    static class InfoPopup
    {
        /**
         * Kept only so that buildLinks and buildPopOverVBox can read the dialog's
         * expEvaluatorType.
         */
        private final ExpressionEditorDialog expressionEditorDialog;
        private PopOver popOver;
        private AnchorPane anchorPane;
        private TextArea textArea;
        private Hyperlink constantsLink;
        private Hyperlink operatorsLink;
        private Hyperlink functionsLink;

        //=========================================================================================================

        public InfoPopup(ExpressionEditorDialog expressionEditorDialog)
        {
            this.expressionEditorDialog = expressionEditorDialog;
            // Everything is built in the constructor, so show only needs to display the ready-made
            // PopOver.
            buildUI();
        }

        //=========================================================================================================

        private void buildUI()
        {
            // The text area and the three links must exist before buildPopOverVBox adds them to
            // the VBox. The PopOver is created last, from the finished anchorPane.
            buildTextArea();
            buildLinks();
            buildPopOverVBox();

            // PopOver and wrap VBox
            popOver = new PopOver(anchorPane);
            popOver.setTitle("Expression Info");
            popOver.setHeaderAlwaysVisible(true);
            popOver.setAnimated(false);
            // Escape and clicks outside hide the popup. Because it is detachable, the user can
            // drag it off into its own window.
            popOver.setHideOnEscape(true);
            popOver.setDetachable(true);
            popOver.setArrowLocation(PopOver.ArrowLocation.BOTTOM_LEFT);
            popOver.setAutoHide(true);
        }

        //=========================================================================================================

        private void buildTextArea()
        {
            // Read-only help text. Wrapping plus the 340 px preferred height lets the TextArea
            // scroll through the long text.
            textArea = new TextArea();
            textArea.setEditable(false);
            textArea.setPadding(new Insets(5));
            textArea.setWrapText(true);
            textArea.setPrefWidth(300);
            textArea.setPrefHeight(340);

            String text;

            // The text is built by concatenation. Each "\n\n" leaves a blank line between
            // paragraphs, and single "\n" separates the example expression lines.
            text = "This dialog allows the editing of a synthetic channel expression.\n\n";
            text += "The \"Dependent Channels\" section lists the dependent channels of the current synthetic channel. Variable names of the form ch0, ch1, etc are assigned to facilitate writing the expression.\n\n";
            text += "The \"Expression\" section handles the expression itself, which can take the form of a single expression or an expression comprising a series of sub-expressions. For example, the following illustrates a single expression dividing ch0 by 2:\n\n";
            text += "exp=ch0/2\n\n";
            text += "whereas the following illustrates an expression with a sub-expression:\n\n";
            text += "a=ch0-ch1;\n";
            text += "exp=a*ch2\n\n";
            text += "Care needs to be taken using integer and floating-point values. For example, the following two expressions are not the same:\n\n";
            text += "exp=(1/2)*ch0\n";
            text += "exp=(1.0/2.0)*ch0\n\n";
            text += "In the first case (1/2) is an integer division resulting in 0, whereas in the second case (1.0/2.0) is a floating-point division equal to 0.5.\n\n";
            text += "The resultant expression must be of the form \"exp=\" on the left hand side of the = sign. In the case of one or more sub-expressions, each must end with a semi-colon (;) to indicate it is in a standalone sub-expression. Within the \"Expression\" editor semi-colons are replaced by new lines to facilitate editing but re-inserted when saved.\n\n";
            text += "The \"Expression Validation\" section provides a way of validating your expression before saving it and making a recording. If a parsing exception is detected then the reason will be shown in the text area.";

            textArea.setText(text);
        }

        //=========================================================================================================

        private void buildLinks()
        {
            // Only EVAL_EX selects the EvalEx reference links. Any other value, including the
            // default JANINO, gets the Java links.
            if (expressionEditorDialog.expEvaluatorType == ExpEvaluatorType.EVAL_EX)
                buildLinks_eval_ex();
            else
                buildLinks_java();

            // Removes the default hyperlink border so the three links sit flush in the VBox.
            constantsLink.setBorder(Border.EMPTY);
            operatorsLink.setBorder(Border.EMPTY);
            functionsLink.setBorder(Border.EMPTY);
        }

        //=========================================================================================================

        private void buildLinks_eval_ex()
        {
            // links
            operatorsLink = new Hyperlink("Operators");
            // Each link's action passes its page address to Utilities.startBrowser when clicked.
            operatorsLink.setOnAction(event -> Utilities.startBrowser("https://ezylang.github.io/EvalEx/references/operators.html"));
            constantsLink = new Hyperlink("Constants");
            constantsLink.setOnAction(event -> Utilities.startBrowser("https://ezylang.github.io/EvalEx/references/constants.html"));
            functionsLink = new Hyperlink ("Functions");
            functionsLink.setOnAction(event -> Utilities.startBrowser("https://ezylang.github.io/EvalEx/references/functions.html"));
        }

        //=========================================================================================================

        private void buildLinks_java()
        {
            // links
            operatorsLink = new Hyperlink("Operators");
            // Both Constants and Functions open the Math API page, which covers Math's constants
            // as well as its methods.
            operatorsLink.setOnAction(event -> Utilities.startBrowser("https://docs.oracle.com/javase/tutorial/java/nutsandbolts/operators.html"));
            constantsLink = new Hyperlink("Constants");
            constantsLink.setOnAction(event -> Utilities.startBrowser("https://docs.oracle.com/en/java/javase/25/docs/api/java.base/java/lang/Math.html"));
            functionsLink = new Hyperlink ("Functions");
            functionsLink.setOnAction(event -> Utilities.startBrowser("https://docs.oracle.com/en/java/javase/25/docs/api/java.base/java/lang/Math.html"));
        }

        //=========================================================================================================

        private void buildPopOverVBox()
        {
            // Matches the size used for the additional-functions popup, so the two PopOvers appear
            // at the same size.
            double prefW = 320;
            double prefH = 460;

            // anchor pane
            anchorPane = new AnchorPane();
            anchorPane.setPrefWidth(prefW);
            anchorPane.setPrefHeight(prefH);

            // v-box to contain the controls
            VBox popOverVBox = new VBox();
            popOverVBox.setPadding(new Insets(10,10,10,10));
            popOverVBox.setPrefWidth(prefW);
            popOverVBox.setPrefHeight(prefH);

            // The children appear in order: the help text, a "References" label, and then the
            // Constants, Operators and Functions links.
            popOverVBox.getChildren().add(this.textArea);
            Label referencesLabel = new Label("References");
            referencesLabel.setPadding(new Insets(10,0,0,0));
            popOverVBox.getChildren().add(referencesLabel);
            popOverVBox.getChildren().add(constantsLink);
            popOverVBox.getChildren().add(operatorsLink);
            popOverVBox.getChildren().add(functionsLink);

            // Only JANINO gets the extra link. The AdditionalFunctionsPopup is built here straight
            // away, even if the link is never clicked.
            if (expressionEditorDialog.expEvaluatorType == ExpEvaluatorType.JANINO)
            {
                AdditionalFunctionsPopup additionalFunctionsPopup = new AdditionalFunctionsPopup();
                Hyperlink additionalFunctionsLink = new Hyperlink("Additional Functions");
                // The popup is shown anchored to the link itself, so it opens next to the
                // InfoPopup content.
                additionalFunctionsLink.setOnAction(event ->  additionalFunctionsPopup.show(additionalFunctionsLink));
                popOverVBox.getChildren().add(additionalFunctionsLink);
            }

            //==========================================================

            // anchor pane
            this.anchorPane.getChildren().add(popOverVBox);
        }

        //=========================================================================================================

        public void show(Node owner)
        {
            // The owner node sets the PopOver's anchor position. The dialog passes its info button
            // here.
            this.popOver.show(owner);
        }
    }

    //=============================================================================================================

    static class AdditionalFunctionsPopup
    {
        /**
         * Built in full in the constructor. The PopOver wraps anchorPane, which in turn holds a
         * scroll pane around textFlow.
         */
        private PopOver popOver;
        private AnchorPane anchorPane;
        private TextFlow textFlow;

        //=========================================================================================================

        public AdditionalFunctionsPopup()
        {
            // Construction builds the text and the PopOver eagerly, so a later show call has
            // nothing left to build.
            buildUI();
        }

        //=========================================================================================================

        private void buildUI()
        {
            // textFlow must exist before buildPopOverVBox puts it into the scroll pane, and
            // anchorPane must exist before the PopOver is created from it.
            buildTextFlow();
            buildPopOverVBox();

            // PopOver and wrap VBox
            popOver = new PopOver(anchorPane);
            popOver.setTitle("Additional Functions Info");
            popOver.setHeaderAlwaysVisible(true);
            popOver.setAnimated(false);
            popOver.setHideOnEscape(true);
            popOver.setDetachable(true);
            popOver.setArrowLocation(PopOver.ArrowLocation.BOTTOM_LEFT);
            // These settings match InfoPopup: no animation, hidden by Escape or by clicking
            // outside, and detachable.
            popOver.setAutoHide(true);
        }

        //=========================================================================================================

        private void buildTextFlow()
        {
            // A TextFlow is used so that headers, function names and descriptions can each have
            // their own font within one block of flowing text.
            textFlow = new TextFlow();
            textFlow.setPadding(new Insets(5));
            textFlow.setPrefWidth(300);
            textFlow.setPrefHeight(440);

            // Header text ends with "\n\n" to leave a blank line before the body that follows.
            textFlow.getChildren().add(sectionHeaderText("Additional Functions\n\n"));
            textFlow.getChildren().add(descriptionText("In addition to the standard functions, the following functions are supported.\n\n"));

            // Mathematical Functions

            textFlow.getChildren().add(sectionHeaderText("Mathematical Functions\n\n"));

            // Each entry is a bold function signature line followed by plain description lines.
            // The last description line ends with "\n\n" to separate it from the next entry.
            textFlow.getChildren().add(functionText("frac(x)\n"));
            textFlow.getChildren().add(descriptionText("Returns the fractional part of x.\n"));
            textFlow.getChildren().add(descriptionText("frac(x)=x-floor(x) if x>=0 and x-ceil(x) if x<0\n\n"));

            textFlow.getChildren().add(functionText("kDelta(i,j)\n"));
            textFlow.getChildren().add(descriptionText("The Kronecker delta function of (i,j).\n"));
            textFlow.getChildren().add(descriptionText("kDelta(i,j) returns 1 if i=j and 0 if i!=j\n\n"));

            textFlow.getChildren().add(functionText("sgn(x)\n"));
            textFlow.getChildren().add(descriptionText("Returns the sign of x.\n"));
            textFlow.getChildren().add(descriptionText("sgn(x) returns -1 if x<0, 0 if x=0, else 1 if x>0\n\n"));

            textFlow.getChildren().add(functionText("unitStep(x)\n"));
            textFlow.getChildren().add(descriptionText("The unit step or heaviside function.\n"));
            textFlow.getChildren().add(descriptionText("unitStep(x) returns 0 if x<0, 1 if x>1 and 0.5 if x=0\n\n"));

            // Channel Functions

            textFlow.getChildren().add(sectionHeaderText("Channel Functions\n\n"));

            // The two arguments are explained in the description lines below, with ch0 as the
            // example for index 0.
            textFlow.getChildren().add(functionText("rms(dependentChannelIndex,numberSamples)\n"));
            textFlow.getChildren().add(descriptionText("Calculates the Root Mean Square (RMS) of a channel having the specified source/dependent channel index.\n"));
            textFlow.getChildren().add(descriptionText("This is a time-window function defined by the number of samples [numberSamples], which is equivalent to the time-window divided by the sample rate.\n"));
            textFlow.getChildren().add(descriptionText("dependentChannelIndex specifies the index of the dependent/source channel. For example; for source channels ch0, ch1, etc then dependentChannelIndex=0 indicates ch0.\n\n"));

            // Ideal Channel Functions

            textFlow.getChildren().add(sectionHeaderText("Ideal Channel Functions\n\n"));
            textFlow.getChildren().add(descriptionText("This set of functions define ideal signals and do not require a dependent/source channel. They are provided for reasons of comparison.\n\n"));

            // The four wave entries share the same argument description: id, periodCount,
            // amplitude and offset.
            textFlow.getChildren().add(functionText("sawtoothWave(id,periodCount,amplitude,offset)\n"));
            textFlow.getChildren().add(descriptionText("Generates a saw-tooth signal.\n"));
            textFlow.getChildren().add(descriptionText("id is a unique ID for the channel, periodCount specifies the period in terms of the number of data points, amplitude defines the signal amplitude and offset specifies the offset from the start of the signal in terms of the number of data points\n\n"));

            textFlow.getChildren().add(functionText("sineWave(id,periodCount,amplitude,offset)\n"));
            textFlow.getChildren().add(descriptionText("Generates a sine wave signal.\n"));
            textFlow.getChildren().add(descriptionText("id is a unique ID for the channel, periodCount specifies the period in terms of the number of data points, amplitude defines the signal amplitude and offset specifies the offset from the start of the signal in terms of the number of data points\n\n"));

            textFlow.getChildren().add(functionText("squareWave(id,periodCount,amplitude,offset)\n"));
            textFlow.getChildren().add(descriptionText("Generates a square wave signal.\n"));
            textFlow.getChildren().add(descriptionText("id is a unique ID for the channel, periodCount specifies the period in terms of the number of data points, amplitude defines the signal amplitude and offset specifies the offset from the start of the signal in terms of the number of data points\n\n"));

            textFlow.getChildren().add(functionText("triangleWave(id,periodCount,amplitude,offset)\n"));
            textFlow.getChildren().add(descriptionText("Generates a triangle wave signal.\n"));
            textFlow.getChildren().add(descriptionText("id is a unique ID for the channel, periodCount specifies the period in terms of the number of data points, amplitude defines the signal amplitude and offset specifies the offset from the start of the signal in terms of the number of data points\n\n"));

        }

        //=========================================================================================================

        private Text sectionHeaderText(String header)
        {
            // Headers use bold 13 pt, one point larger than the bold 12 pt function lines.
            // Font.font returns the closest available match if Helvetica is not installed.
            Text t = new Text(header);
            t.setFont(Font.font("Helvetica", FontWeight.BOLD, 13));
            return t;

        }

        //=========================================================================================================

        private Text functionText(String function)
        {
            // Bold 12 pt makes the function signatures stand out from the 12 pt normal description
            // text.
            Text t = new Text(function);
            t.setFont(Font.font("Helvetica", FontWeight.BOLD, 12));
            return t;
        }

        //=========================================================================================================

        private Text descriptionText(String text)
        {
            // Used for both the general explanations and the per-function definition lines.
            Text t = new Text(text);
            t.setFont(Font.font("Helvetica", FontWeight.NORMAL, 12));
            return t;
        }

        //=========================================================================================================

        private void buildPopOverVBox()
        {
            // The 460 px height is 20 more than textFlow's 440 preferred height, leaving room for
            // the VBox's 10 px padding at the top and bottom.
            double prefW = 320;
            double prefH = 460;

            // anchor pane
            anchorPane = new AnchorPane();
            anchorPane.setPrefWidth(prefW);
            anchorPane.setPrefHeight(prefH);

            // v-box to contain the controls
            VBox popOverVBox = new VBox();
            popOverVBox.setPadding(new Insets(10,10,10,10));
            popOverVBox.setPrefWidth(prefW);
            popOverVBox.setPrefHeight(prefH);

            // wrap text-flow in a scroll pane
            ScrollPane textFlowScrollPane = new ScrollPane();
            // Content taller than the visible area scrolls within this pane, so the fixed PopOver
            // size does not cut off the text.
            textFlowScrollPane.setContent(this.textFlow);

            // add to v-box
            popOverVBox.getChildren().add(textFlowScrollPane);

            //==========================================================

            // anchor pane
            this.anchorPane.getChildren().add(popOverVBox);
        }

        //=========================================================================================================

        public void show(Node owner)
        {
            // The PopOver is shown anchored to the "Additional Functions" hyperlink that triggered
            // it.
            this.popOver.show(owner);
        }

        //=========================================================================================================

    }

    //=============================================================================================================

}
