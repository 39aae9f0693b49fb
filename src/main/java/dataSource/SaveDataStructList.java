/*
 * Gathers several SaveDataStruct saves under one set of shared progress counters and JavaFX
 * properties. Adding a save hands it this list's atomic integers, so every save updates one
 * combined count. It also hooks listeners that mirror the save's destination file name and
 * recompute the combined completion flag whenever any save's flag changes. Only changes made after
 * a save is added are seen by these listeners.
 */
package dataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * The saves of all indexed file sets of one recording, with their combined progress.
 */
public class SaveDataStructList
{
    private final List<SaveDataStruct> list = new ArrayList<>();
    public final AtomicInteger fileCopyPercent = new AtomicInteger();
    public final AtomicInteger fileCount = new AtomicInteger();
    public final AtomicInteger numberOfFiles = new AtomicInteger();
    private final StringProperty currentDestFileName = new SimpleStringProperty("");
    private final BooleanProperty complete = new SimpleBooleanProperty(false);

    public void addSaveDataStruct(SaveDataStruct sds)
    {
        // The save is given this list's counter objects themselves, so its increments land
        // directly in the shared totals.
        sds.linkedFileCopyPercent = fileCopyPercent;
        sds.linkedFileCount = fileCount;
        sds.linkedNumberOfFiles = numberOfFiles;
        // The combined name follows whichever save last changed its own, so with several saves
        // running it shows the latest writer.
        sds.currentDestFileName.addListener((obs, oldValue, newValue) -> currentDestFileName.set(newValue));
        // The flag is recomputed over all saves rather than copied from newValue, so the combined
        // flag turns true only when the last save finishes.
        sds.complete.addListener((obs, oldValue, newValue) -> complete.set(getComplete()));
        list.add(sds);
    }

    public SaveDataStruct get(int i)
    {
        return list.get(i);
    }

    public int size()
    {
        return list.size();
    }

    /** True once every save is complete. */
    public boolean getComplete()
    {
        for (SaveDataStruct sds : list)
            if (!sds.complete.get())
                return false;
        // Reached only when no save is incomplete; an empty list reports false, so a list with
        // nothing added never counts as finished.
        return !list.isEmpty();
    }

    public BooleanProperty getCompleteProperty()
    {
        return complete;
    }

    public StringProperty getCurrentDestFileNameProperty()
    {
        return currentDestFileName;
    }
}
