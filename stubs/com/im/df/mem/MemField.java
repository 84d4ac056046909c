// In-memory stand-in of the IJC desktop host (absent): a field. It is its own data type capability (one subclass per
// kind: text, date, structure, text array, others) and carries extra attributes (XAttributeCapability).
package com.im.df.mem;

import com.im.df.api.capabilities.DFFieldDataTypeCapability;
import com.im.df.api.capabilities.DFFieldDateCapability;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.capabilities.DFFieldTextArrayCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;
import com.im.df.api.capabilities.XAttributeCapability;
import com.im.df.api.chem.Structure;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MemField implements DFField, DFFieldDataTypeCapability, XAttributeCapability {

    /** Data types: the class of their values. Structure values are strings (molfile, SMILES) or Structures. */
    public enum Type {
        INTEGER(Integer.class), FLOAT(Double.class), DATETIME(Date.class), TEXT(String.class),
        URL(String.class), MULTILINE_TEXT(String[].class), STRUCTURE(Structure.class);

        private final Class<?> valueClass;

        Type(Class<?> valueClass) {
            this.valueClass = valueClass;
        }
    }

    private final DFEntity entity;
    private final String id;
    private final String name;
    private final Type type;
    private final Map<String, String> xAttributes = new HashMap<>();

    private MemField(DFEntity entity, String id, String name, Type type) {
        this.entity = entity;
        this.id = id;
        this.name = name;
        this.type = type;
    }

    static MemField create(DFEntity entity, String id, String name, Type type) {
        switch (type) {
            case TEXT:
            case URL:
                return new Text(entity, id, name, type);
            case DATETIME:
                return new DateField(entity, id, name, type);
            case STRUCTURE:
                return new StructureField(entity, id, name, type);
            case MULTILINE_TEXT:
                return new TextArray(entity, id, name, type);
            default:
                return new MemField(entity, id, name, type);
        }
    }

    /** Sets an extra attribute, e.g. "FieldMimeTypeProperty". */
    public MemField setXAttribute(String key, String value) {
        xAttributes.put(key, value);
        return this;
    }

    @Override
    public String getXAttribute(String key) {
        return xAttributes.get(key);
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
    public String getType() {
        return type.name();
    }

    @Override
    public String getDataTypeName() {
        return type.name();
    }

    @Override
    public DFEntity getEntity() {
        return entity;
    }

    @Override
    public Class<?> getFieldClass() {
        return type.valueClass;
    }

    private static final class Text extends MemField implements DFFieldTextCapability {
        Text(DFEntity entity, String id, String name, Type type) {
            super(entity, id, name, type);
        }
    }

    private static final class DateField extends MemField implements DFFieldDateCapability {
        DateField(DFEntity entity, String id, String name, Type type) {
            super(entity, id, name, type);
        }

        @Override
        public boolean isDateTime() {
            return getType().equals(Type.DATETIME.name());
        }
    }

    private static final class StructureField extends MemField implements DFFieldStructureCapability {
        StructureField(DFEntity entity, String id, String name, Type type) {
            super(entity, id, name, type);
        }
    }

    private static final class TextArray extends MemField implements DFFieldTextArrayCapability {
        TextArray(DFEntity entity, String id, String name, Type type) {
            super(entity, id, name, type);
        }
    }
}
