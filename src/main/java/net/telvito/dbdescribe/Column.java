package net.telvito.dbdescribe;

import javax.annotation.Nullable;

/**
 * A column of a {@link Table}, as JDBC metadata describes it.
 */
public interface Column {

	String getName();

	/**
	 * The JDBC type, one of {@link java.sql.Types}.
	 */
	int getType();

	String getTypeName();

	/**
	 * -1 when a type loaded from YAML gives no size in parentheses, as blob does.
	 */
	int getSize();

	boolean isNullable();

	/**
	 * The column's place in the primary key, from 1; null when the column is not part of it.
	 */
	@Nullable
	Integer getPrimaryKeySeq();

	/**
	 * The columns this column refers to, each as "table.column".
	 */
	String[] getImportedKeys();
}
