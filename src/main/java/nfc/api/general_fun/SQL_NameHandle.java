/*
 * Declares an empty class with no fields or methods.
 */
package nfc.api.general_fun;

public class SQL_NameHandle {
}
