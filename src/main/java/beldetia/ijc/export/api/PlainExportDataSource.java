package beldetia.ijc.export.api;

import beldetia.ijc.export.datasource.RequestDataSourceImpl;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.SetMultimap;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.util.DIFUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** {@link ExportDataSource} data source working with a list of ids.
 * 
 */
public abstract class PlainExportDataSource implements ExportDataSource {
    
    private final DFEntity entity;
    private final DFDataTree dataTree;
    /**
     * Linked set semantics keep the order in which vertices and fields were added. A field given
     * twice for the same vertex is kept once.
     */
    protected final SetMultimap<DFDataTree.Vertex, DFField> entitiesToFields;
    
    protected PlainExportDataSource(DFEntity entity, List<? extends DFField> fields,
            DFDataTree dataTree) {
        this.entity = entity;
        // The data tree must be set before setEntitiesToFields runs, because that method reads its
        // root vertex.
        this.dataTree = dataTree;
        entitiesToFields = LinkedHashMultimap.create();
        setEntitiesToFields(fields);
    }
    
    
    @Override
    public DFEntity getEntity() {
        return entity;
    }
    
    @Override
    public DFDataTree getDataTree() {
        return dataTree;
    }
    
    public static PlainExportDataSource create(DFDataTree.Vertex rootVertex,
            List<? extends DFField> fields,
            List<? extends Comparable<?>> ids,
            DFTermExpression query) {
        return new RequestDataSourceImpl(rootVertex, fields, ids, query);
    }
    
    public static PlainExportDataSource create(DFResultSet rs,
            List<? extends DFField> fields) {
        return new RequestDataSourceImpl(rs, fields);
    }
       
    @Override
    public DFField[] findFieldsOfType(String[] types) {
        return findFieldsImpl(types, true);
    }

    @Override
    public DFField[] findFieldsNotOfType(String[] types) {
        return findFieldsImpl(types, false);
    }
    
    @Override
    public void setExportedFields(List<? extends DFField> fields) {
        setEntitiesToFields(fields);
    }
    
    @Override
    public List<? extends DFField> getExportedFields() {
        // The result is an immutable snapshot in insertion order. Later calls to setExportedFields
        // do not change it.
        return ImmutableList.copyOf(entitiesToFields.values());
    }
    
    /** Searches for fields that are of (or not of) any of the given types. 
     *
     * @param types types in String array which are searched for
     * @param toBeOrNotToBe {@code true} if we want only fields of the given types,
     *  {@code false} if all are required but of the given type
     * @return array of fields of interest
     */
    private DFField[] findFieldsImpl(String[] types, boolean toBeOrNotToBe) {
        List<DFField> fieldsL = new ArrayList<>();
        for (DFField f : getExportedFields()) {
            // The same test serves both cases: true keeps the fields of the given types, false
            // keeps all the others.
            if (toBeOrNotToBe == isFieldOfType(f, types)) {
                fieldsL.add(f);
            }
        }
        return fieldsL.toArray(new DFField[fieldsL.size()]);
    }
    
    /** Checks whether a field is recognized by one of a type in an array.
     * 
     * @param field field to check against
     * @param types array of types to check against
     * @return true if the field is of one of the given types, false otherwise
     */
    public boolean isFieldOfType(DFField field, String[] types) {
        boolean isOfType = false;
        for (String type : types) {
            // The type match ignores case. An empty types array matches nothing, so
            // findFieldsNotOfType then returns every field.
            if (type.equalsIgnoreCase(field.getType())) {
                isOfType = true;
                break;
            }
        }
        return isOfType;
    }
    
    private void setEntitiesToFields(Collection<? extends DFField> fields) {
        // Every call replaces the previous mapping completely rather than adding to it.
        entitiesToFields.clear();
        final DFDataTree.Vertex rootVertex = dataTree.getRootVertex();
        for (DFField field : fields) {
            final DFEntity e = field.getEntity();
            final DFDataTree.Vertex vertex = DIFUtilities.findEntityInDataTree(rootVertex, e);
            // A field whose entity is not in the data tree makes this throw IllegalStateException.
            Preconditions.checkState(vertex != null,
                    "Entity %s not found in vertex %s", e, rootVertex);
            entitiesToFields.put(vertex, field);
        }
    }
    
    
}
