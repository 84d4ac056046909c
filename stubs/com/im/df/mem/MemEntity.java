// In-memory stand-in of the IJC desktop host (absent): an entity, its fields and its rows (field id to value; the
// value of the id field identifies the row).
package com.im.df.mem;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MemEntity implements DFEntity {

    private final String id;
    private final String name;
    private final MemItems<DFField> fields = new MemItems<>(DFField::getId);
    private final MemField idField;
    private final List<Map<String, Object>> rows = new ArrayList<>();

    MemEntity(String id, String name, String idFieldId) {
        this.id = id;
        this.name = name;
        idField = addField(idFieldId, idFieldId, MemField.Type.INTEGER);
    }

    /** Adds a field after the others and returns it. */
    public MemField addField(String fieldId, String fieldName, MemField.Type type) {
        MemField f = MemField.create(this, fieldId, fieldName, type);
        fields.add(f);
        return f;
    }

    /** Adds a row; fields it leaves out are null. */
    public void addRow(Map<String, Object> values) {
        rows.add(new LinkedHashMap<>(values));
    }

    public List<Map<String, Object>> getRows() {
        return Collections.unmodifiableList(rows);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DFField getIdField() {
        return idField;
    }

    @Override
    public DFItems<DFField> getFields() {
        return fields;
    }
}
