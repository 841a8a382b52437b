/*
 * Maps one cached folio preview to a database row through ORMLite annotations, recording its size,
 * folio id, orientation, version and the file that holds the cached image.
 */
package pl.evdedex.avanti.google.play.library.preview;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;

import pl.evdedex.avanti.google.play.model.Orientation;

@DatabaseTable
public class FolioPreviewRecord {

    //
    // DB Fields
    // - This class MUST have a default constructor
    //

    @DatabaseField(generatedId = true)
    protected int _id;

    /**
     * width, height, folioId and orientation together form one composite unique constraint, so at
     * most one row exists for each combination of the four.
     */
    @DatabaseField(columnName = "width", uniqueCombo = true)
    protected int width = 0;

    @DatabaseField(columnName = "height", uniqueCombo = true)
    protected int height = 0;

    @DatabaseField(columnName = "folioId", uniqueCombo = true)
    protected String folioId = null;

    @DatabaseField(columnName = "orientation", uniqueCombo = true)
    protected Orientation orientation = null;

    /**
     * Not part of the unique combination.
     */
    @DatabaseField(columnName = "version")
    protected int version = 0;

    /**
     * Stored as a serialized File object, not as a path string.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    protected File cachedImageFile = null;

    /**
     * Default Constructor.
     * - Do not remove.
     * - Do not make private.
     */
    FolioPreviewRecord() {
    }

}
