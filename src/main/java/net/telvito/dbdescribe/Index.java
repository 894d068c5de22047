package net.telvito.dbdescribe;

/**
 * An index of a {@link Table}.
 */
public interface Index {

	/**
	 * The indexed columns in their order; slots after the last one may be null.
	 */
	String[] getColumnNames();

	/**
	 * DbDescribe equality leaves this out, since tables with and without indexes compare equal.
	 */
	boolean isUnique();
}
