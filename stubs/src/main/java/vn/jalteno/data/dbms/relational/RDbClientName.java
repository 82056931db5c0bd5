// Stand-in for the framework's vn.jalteno.data.dbms.relational.RDbClientName.
package vn.jalteno.data.dbms.relational;

public enum RDbClientName {
    Oracle,
    MySQL
}
