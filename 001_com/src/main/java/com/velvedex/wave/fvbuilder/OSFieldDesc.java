package com.velvedex.wave.fvbuilder;

/**
 * A field of alerts.status as the builder pages show it: its name, display name and data type.
 */
public class OSFieldDesc {
    /**
     * fieldName is the alerts.status column, displayName the text the pages show, and fieldType
     * the column's data type.
     */
    private int fieldType;
    private String displayName;
    private String fieldName;

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
