/*
 * Holds one setting as a name and a value, with getters only, so a freshly constructed object
 * reports null for both until its fields are filled from outside.
 */
package www.comradesoftware.emaibao_library.entry;

/**
 * One row of the System table: a setting's name and its value. DbHelper maps the private fields
 * to columns and reads TableName and PKField by reflection.
 */
public class SystemPO {
    public static String TableName = "System";
    public static String PKField = "name";

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
