/*
 * Builds a collapsible titled grid with three columns that shows, for each row name, the values at
 * two chart cursors. The constructor stores the callbacks and colours and then calls initialise.
 * initialise creates the GridPane, fills it through buildGrid and wraps it in the TitledPane that
 * getComponent returns. buildGrid puts a header in row 0 and one label row per name, and
 * setRowNames swaps the names and rebuilds everything. Values arrive through setCursor1Value and
 * setCursor2Value, which find a cell by row name and cursor column. Hovering any label is
 * forwarded to the parent controller's highlight methods and to the cursor callbacks.
 */
package application.chartWindow.tabPanes;

import application.ChartWindowController;

import color.ChannelIndicatorLabel;
import color.ColoredElement;

import com.quarch.jfxutils.GridPaneUtilities;
import com.quarch.qc.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import properties.AppProperties;

public class CursorsGrid {

    /**
     * White text for row names and value cells; setCursorValue applies it again on every update.
     */
    private final Color textColor = Color.color(1, 1, 1);
    private final ObjectProperty<Color> cursor1Color;
    private final ObjectProperty<Color> cursor2Color;
    private final Runnable onCursor1MouseOver;
    private final Runnable onCursor2MouseOver;
    private final Runnable onCursorMouseOff;
    /**
     * When true, each row is a channel inside the group named by title, so hovers highlight that
     * channel and row labels carry a channel colour indicator; when false, each row name is itself
     * a group.
     */
    private final boolean rowsAreChannels;
    private final ChartWindowController parent;
    protected GridPane gridPane;
    private final Font font;
    /**
     * The order of this list fixes the grid rows: the name at index i sits in grid row i+1, below
     * the header.
     */
    private List<String> rowNames;
    private TitledPane titledPane;
    private final String title;
    private final String cursor1Text;
    private final String cursor2Text;

    /**
     * Every field must be set before initialise runs, because buildGrid reads rowNames, font, the
     * colours and the callbacks; rowNames starts empty, so the first grid holds only the header
     * row.
     */
    public CursorsGrid(
        String title,
        String cursor1Text,
        ObjectProperty<Color> cursor1Color,
        Runnable  cursor1MouseOver,
        String cursor2Text,
        ObjectProperty<Color> cursor2Color,
        Runnable  cursor2MouseOver,
        Runnable onMouseOut,
        boolean rowsAreChannels,
        ChartWindowController parent)
    {
        onCursor1MouseOver = cursor1MouseOver;
        onCursor2MouseOver = cursor2MouseOver;
        onCursorMouseOff = onMouseOut;
        this.rowsAreChannels = rowsAreChannels;
        this.parent = parent;
        AppProperties config = AppProperties.getInstance();
        font = config.getAppFonts().getFont( "Statistics Grid" );
        this.title = title;
        this.rowNames = new ArrayList<>();
        this.cursor1Text = cursor1Text;
        this.cursor2Text = cursor2Text;
        this.cursor1Color = cursor1Color;
        this.cursor2Color = cursor2Color;
        initialise();
    }

    public Node getComponent() {
        return titledPane ;
    }

    /**
     * Builds grid row 0 with the bold capitalised title in column 0 and the two cursor headers in
     * columns 1 and 2; hovering a header fires that cursor's mouse-over callback and, for channel
     * rows, also highlights the whole group.
     */
    protected void addTitleRow()
    {
        Font font = AppProperties.getInstance().getAppFonts().getFont( "Statistics Grid" );

        Label gridPaneLabel = new Label( Utilities.capitaliseFirstLetter(this.title) );
        gridPaneLabel.setFont( font );
        gridPaneLabel.setTextFill( Color.color(1, 1, 1) );
        gridPaneLabel.setStyle( "-fx-font-weight: bold;" );
        if(this.rowsAreChannels)
        {
            gridPaneLabel.setOnMouseEntered( event -> parent.onHighlightGroup( this.title ) );
            gridPaneLabel.setOnMouseExited( event -> parent.onStopHighlightChannel() );
        }

        Label cursor1Header = new Label( cursor1Text );
        cursor1Header.setFont( font );
        cursor1Header.setTextFill( cursor1Color.get() );
        cursor1Header.setOnMouseEntered( (e)->{ if(this.rowsAreChannels) parent.onHighlightGroup( this.title); onCursor1MouseOver.run(); });
        cursor1Header.setOnMouseExited( event -> {if(this.rowsAreChannels) parent.onStopHighlightChannel(); onCursorMouseOff.run();});
        // From here the binding overrides the setTextFill above, so recolouring cursor 1 later
        // updates this header live; the same applies to cursor 2 below.
        cursor1Header.textFillProperty().bind(cursor1Color);

        cursor1Header.setStyle( "-fx-font-weight: bold;" );

        Label cursor2Header = new Label( cursor2Text );
        cursor2Header.setFont( font );
        cursor2Header.setTextFill( cursor2Color.get() );
        cursor2Header.setOnMouseEntered( (e)->{ if(this.rowsAreChannels) parent.onHighlightGroup( this.title); onCursor2MouseOver.run(); });
        cursor2Header.setOnMouseExited( event -> {if(this.rowsAreChannels) parent.onStopHighlightChannel(); onCursorMouseOff.run();});
        cursor2Header.textFillProperty().bind(cursor2Color);
        cursor2Header.setStyle( "-fx-font-weight: bold;" );

        GridPane.setHalignment(cursor1Header, HPos.RIGHT);
        GridPane.setHalignment(cursor2Header, HPos.RIGHT);
        gridPane.addRow(0, gridPaneLabel, cursor1Header, cursor2Header);
    }

    /**
     * The grid must exist before buildGrid uses it; it is then nested in a padded VBox inside a
     * collapsible TitledPane with animation off, which getComponent hands out.
     */
    protected void initialise() {

        gridPane = new GridPane();
        gridPane.setHgap( 5 );
        gridPane.setVgap( 2 );
        gridPane.setPadding( new Insets( 2, 2, 12, 0 ));
        gridPane.setStyle( "-fx-background-color: -fx-quarch-color-002;");

        buildGrid();

        VBox titledPaneVBox = new VBox();
        titledPaneVBox.setStyle( "-fx-background-color: -fx-quarch-color-002;");
        titledPaneVBox.setPadding( new Insets( 5, 5, 0, 5 ) );
        titledPaneVBox.setSpacing( 5 );
        titledPaneVBox.getChildren().add( gridPane );

        titledPane = new TitledPane( Utilities.capitaliseFirstLetter( this.title ), titledPaneVBox );
        titledPane.setAnimated( false );
        titledPane.setCollapsible( true );

    }

    /**
     * Clears all children and rebuilds the header plus one row per name, so every value cell
     * restarts at "---" and any value set earlier is lost. Each row gets a name label and two
     * value labels that share one hover rule: highlight the channel (title, name) or the group
     * called name, and for value cells also run that cursor's callback; leaving any of them stops
     * the highlight.
     */
    private void buildGrid() {
        gridPane.getChildren().clear();

        addTitleRow();

        int row = 1;
        for(String name : rowNames) {
            Label gridLabel;
            if(rowsAreChannels == true)
            {
                // Channel rows get an indicator label whose fill follows the data background
                // colour and whose line follows this channel's colour, both taken from the parent
                // as live properties.
                ObjectProperty<Color> fillProperty = parent.getColorPropertyProvider().getElementColorAsProperty(ColoredElement.DATA_BACKGROUND);
                ObjectProperty<Color> lineProperty = parent.getColorPropertyProvider().getChannelColorAsProperty(title, name);
                gridLabel = ChannelIndicatorLabel.createChannelIndicatorLabel( name, fillProperty, lineProperty);
            }
            else
            {
                gridLabel = new Label( name );
            }
            gridLabel.setTextFill( textColor );
            gridLabel.setOnMouseEntered( (e)->
                {
                    if(rowsAreChannels == true) this.parent.onHighlightChannel( title, name );
                    else this.parent.onHighlightGroup( name );
                } );
            gridLabel.setOnMouseExited( event -> parent.onStopHighlightChannel() );

            Label cursor1Label = new Label( "---" );
            cursor1Label.setTextFill( textColor );
            cursor1Label.setOnMouseEntered( (e)->
            {
                if(rowsAreChannels == true) this.parent.onHighlightChannel( title, name );
                else this.parent.onHighlightGroup( name );
                onCursor1MouseOver.run();
            } );
            cursor1Label.setOnMouseExited( event ->
            {
                parent.onStopHighlightChannel();
                onCursorMouseOff.run();
            });

            Label cursor2Label = new Label( "---" );
            cursor2Label.setTextFill( textColor );
            cursor2Label.setOnMouseEntered( (e)->
            {
                if(rowsAreChannels == true) this.parent.onHighlightChannel( title, name );
                else this.parent.onHighlightGroup( name );
                onCursor2MouseOver.run();
            } );
            cursor2Label.setOnMouseExited( event ->
            {
                parent.onStopHighlightChannel();
                onCursorMouseOff.run();
            });

            gridLabel.setFont( font );
            cursor1Label.setFont( font );
            cursor2Label.setFont( font );
            GridPane.setHalignment(cursor1Label, HPos.RIGHT);
            GridPane.setHalignment(cursor2Label, HPos.RIGHT);

            gridPane.add( gridLabel,  0, row );
            gridPane.add( cursor1Label,  1, row );
            gridPane.add( cursor2Label,  2, row );
            row += 1;
        }
        // Constraints are rebuilt after the rows so their count matches the current names.
        setRowConstraints( gridPane );
        setColConstraints( gridPane );
    }

    /**
     * Fixes every row, header included, at 22 px; for example, three names give four constraints,
     * so each row keeps the same height whatever the font.
     */
    private void setRowConstraints( GridPane grid )
    {
        ObservableList<RowConstraints> rowConstraints = grid.getRowConstraints();
        rowConstraints.clear();
        int numRows = rowNames.size() + 1;
        int rowH = 22;
        for(int i=0; i< numRows; i++)
        {
            RowConstraints rowConstraint = new RowConstraints();
            rowConstraint.setPrefHeight( rowH );
            rowConstraint.setMinHeight( rowH );
            rowConstraint.setMaxHeight( rowH );
            rowConstraints.add(rowConstraint);
        }
    }

    /**
     * Splits the width 34/33/33 percent across the name, cursor 1 and cursor 2 columns, which sums
     * to 100.
     */
    void setColConstraints(GridPane grid)
    {
        ObservableList<ColumnConstraints> colConstraints = grid.getColumnConstraints();
        colConstraints.clear();
        ColumnConstraints col0 = new ColumnConstraints();
        ColumnConstraints col1 = new ColumnConstraints();
        ColumnConstraints col2 = new ColumnConstraints();
        col0.setHgrow(Priority.ALWAYS);
        col1.setHgrow(Priority.ALWAYS);
        col2.setHgrow(Priority.ALWAYS);
        col0.setPercentWidth(34);
        col1.setPercentWidth(33);
        col2.setPercentWidth(33);
        colConstraints.add(col0);
        colConstraints.add(col1);
        colConstraints.add(col2);
    }

    public String getGroup() {
        return title;
    }

    /**
     * Returns the list object the grid holds; changing it without calling setRowNames does not
     * rebuild the rows.
     */
    public List<String> getRowNames() {
        return rowNames;
    }

    /**
     * Keeps the given list and rebuilds the whole grid from it, which also resets all displayed
     * values.
     */
    public void setRowNames(List<String> rowNames) {
        this.rowNames = rowNames;
        buildGrid();
    }

    /**
     * Case-insensitive search that returns the grid row of the first matching name, shifted by one
     * for the header; names ["Vin","Iout"] with "iout" give 2, and an unknown name gives -1.
     */
    private int rowIndex( String rowName )
    {
        for(int i=0; i<rowNames.size(); i++)
        {
            if(rowNames.get(i).equalsIgnoreCase(rowName))
                return i+1;
        }
        return -1;
    }

    public void setCursor1Value(String rowName, double value, String unit)
    {
        setCursorValue( 1, rowName, value, unit );
    }

    public void setCursor2Value(String rowName, double value, String unit)
    {
        setCursorValue( 2, rowName, value, unit );
    }

    /**
     * The cursor number is used directly as the grid column, so 1 and 2 map to the two value
     * columns; unknown names or empty cells are ignored.
     */
    public void setCursorValue(int cursor, String rowName, double value, String unit) {
        int rowIndex = rowIndex(rowName);
        if (rowIndex == -1) return;

        Node node = GridPaneUtilities.nodeAtRowColumn(gridPane, rowIndex, cursor);
        if(node == null) return;

        final String valueToDisplay;
        // With precision 2, the value 1234.5 formats as "1,234.50" in a locale that groups with
        // commas, and unit "V" then gives "1,234.50V" with no space; NaN or infinity show "---".
        if (Double.isFinite(value)) {
            AppProperties appProperties = AppProperties.getInstance();
            int valuePrecision = appProperties.getDisplayValuePrecision();
            String valuePrecisionFormatStr = "%,." + valuePrecision + "f";
            valueToDisplay = String.format(valuePrecisionFormatStr, value);
        }
        else {
            valueToDisplay = "---";
        }

        String fullDisplayValue = unit.isEmpty() ? valueToDisplay : valueToDisplay + unit;
        Label label = (Label)node;
        label.setText(fullDisplayValue);
        label.setFont(font);
        label.setTextFill(textColor);
    }

        /**
         * Resets both value cells of every data row, grid rows 1 to rowNames.size(), to "---" and
         * leaves the names and the header unchanged.
         */
        public void initialiseAllGridValues()
        {
            int numberRows = rowNames.size()+1;
            for(int row = 1; row<numberRows; row++) {
                Label cursor1 = (Label)GridPaneUtilities.nodeAtRowColumn(gridPane, row, 1);
                cursor1.setText("---");
                Label cursor2 = (Label)GridPaneUtilities.nodeAtRowColumn(gridPane, row, 2);
                cursor2.setText("---");
            }
        }
}
