package net.telvito.dbdescribe;

/**
 * A table of a {@link DbDescribe}: its name, its columns and its indexes.
 */
public interface Table {

	String getName();

	Column[] getColumns();

	/**
	 * An empty array, not null, when the table has no indexes.
	 */
	Index[] getIndexes();
}
