package beldetia.ijc.export.api;

import com.beldetia.ijc.commons.datarequest.api.RelationalData;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;

import java.util.List;

/**
 * Abstraction of the source and the field selection of the Export.
 */
public interface ExportDataSource {

    /**
     * Shall not return null.
     * 
     * @return an array of the fields that are not of the given data types
     */
    DFField[] findFieldsNotOfType(String[] dataTypes);

    DFField[] findFieldsOfType(String[] dataTypes);

    RelationalData getData(List<? extends Comparable<?>> ids,
            DFEnvironmentRO env);

    /**
     * May return null. ExportModel and ExporterFactory then fall back to getEntity.
     */
    DFDataTree getDataTree();

    /**
     * Read only when getDataTree returns null. It must then be non-null, because its id is taken
     * without a check.
     */
    DFEntity getEntity();

    List<? extends Comparable<?>> getIds(DFEnvironmentRO env);

    String getName();

    /**
     * No caller in this code relies on it, so its relation to getIds is not fixed here.
     */
    int getSize();

    /**
     * @param exportedFields
     *            the exportedFields to set
     */
    void setExportedFields(List<? extends DFField> exportedFields);

    /**
     * An export data source specifies which fields should be/are exported.
     * 
     * @return the list of these entities, it shall be not null
     */
    List<? extends DFField> getExportedFields();

    /**
     * Gets the master vertex of this data source.
     * 
     * In case of entities, it should always return a vertex of all the Fields
     * (not just the exported ones). The ids are chosen from this vertex.
     * 
     * @return the master vertex, can be null!
     */
    DFDataTree.Vertex getMasterVertex();

}
