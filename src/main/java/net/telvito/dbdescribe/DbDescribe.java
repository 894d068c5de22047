/*
 * Builds an in-memory description of a database schema (tables, columns, indexes) in one of two
 * ways: from JDBC DatabaseMetaData for tables whose names start with a prefix, or from a YAML
 * document in the form that dumpYAML prints. Both paths fill mutable builder beans created by
 * instantiate and pass the finished array to the private constructor, which records the load time.
 * equals and hashCode match tables and columns by name, so their order does not matter, and
 * compare type, nullability and, where sizeMatters allows, size. The nested Comparator prints each
 * such difference and counts them, while withTablenamePrefix derives a copy with renamed tables.
 */
package net.telvito.dbdescribe;

import static com.telvito.commons.DataBeans.instantiate;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Iterables.toArray;

import com.telvito.lang.NotImplementedException;
import com.telvito.util.SnakeYAMLUtils;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.telvito.binding.BindConfiguration;
import net.telvito.binding.annotation.XPath;
import net.telvito.binding.yaml.impl.DomYamlBinder;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class DbDescribe {

	/**
	 * Where the description came from: the canonical path of the YAML file or the JDBC URL; null
	 * for already-parsed YAML and for copies made by withTablenamePrefix.
	 */
	private final String url;
	/**
	 * Set at construction and only printed as a YAML comment by dumpYAML; equals and hashCode
	 * ignore it.
	 */
	private final DateTime loadedAt;
	private final String tablenamePrefix;
	/**
	 * Held in discovery order; getTables returns this same array.
	 */
	private final Table[] tables;

	@Nullable
	public String getTablenamePrefix() {
		return tablenamePrefix;
	}

	/**
	 * Generate a new {@link DbDescribe}, with a new tablename prefix. If the
	 * prefix is blank, any current prefix is removed from the table names.
	 */
	public DbDescribe withTablenamePrefix(@Nullable final String tablenamePrefix) {

		// Blank to blank needs no renaming, so the same instance is returned.
		if (StringUtils.isBlank(tablenamePrefix) && StringUtils.isBlank(this.tablenamePrefix)) {
			return this;
		}
		if (tablenamePrefix != null && tablenamePrefix.equals(this.tablenamePrefix)) {
			return this;
		}

		// The new table beans reuse the existing column and index arrays; only the names are
		// rebuilt.
		final Table[] tables = new Table[this.tables.length];

		for (int i = 0; i < this.tables.length; ++i) {

			final Table t = this.tables[i];

			final TableBuilder table = instantiate(TableBuilder.class).setColumns(t.getColumns()).setIndexes(t.getIndexes());
			tables[i] = table;

			final String tablename;
			// No old prefix, so the new (non-blank, given the checks above) prefix is prepended:
			// "app_" + "users" gives "app_users".
			if (StringUtils.isBlank(this.tablenamePrefix)) {
				tablename = tablenamePrefix + t.getName();
			} else if (StringUtils.isBlank(tablenamePrefix)) {
				// A blank new prefix strips the old one: substringAfter("app_users", "app_") gives
				// "users".
				tablename = StringUtils.substringAfter(t.getName(), this.tablenamePrefix);
			} else {
				// Replaces the prefix: old "app_" and new "v2_" turn "app_users" into "v2_users".
				tablename = tablenamePrefix + StringUtils.substringAfter(t.getName(), this.tablenamePrefix);
			}

			table.setName(tablename);
		}

		// The copy has no url, and a blank prefix is stored as null, so dumpYAML writes no prefix
		// line for it.
		return new DbDescribe(null, StringUtils.isBlank(tablenamePrefix) ? null : tablenamePrefix, tables);
	}

	public static DbDescribe loadYAML(final File yamlFile) throws IOException {

		// The file is parsed first; its canonical path then becomes the url of the description.
		final Object yaml = SnakeYAMLUtils.loadYAML(yamlFile);

		return loadYAML(yamlFile.getCanonicalPath(), yaml);
	}

	/**
	 * For an already-parsed YAML tree, which has no source location, so url stays null.
	 */
	public static DbDescribe loadYAML(final Object yaml) throws IOException {

		return loadYAML(null, yaml);
	}

	@SuppressWarnings("unchecked")
	private static DbDescribe loadYAML(@Nullable final String url, final Object yaml) throws IOException {

		Preconditions.checkNotNull(yaml, "yaml");

		// The root must be a map, and a tablenamePrefix value must be a string; otherwise the
		// casts throw ClassCastException.
		final Map<?, ?> map = (Map<?, ?>) yaml;
		final String tablenamePrefix = (String) map.get("tablenamePrefix");
		if (tablenamePrefix != null) {
			// The prefix key is removed from the caller's map before binding, so the binder sees
			// only the tables; this changes the passed object.
			map.remove("tablenamePrefix");
		}

		// Binds the tree through the XPath annotations on the Dumped interfaces below.
		final Dumped dumped = (Dumped) new DomYamlBinder().bind(
				BindConfiguration.newBuilder().setNodesElementsEverywhere(true).build(), yaml, Dumped.class);

		final List<Table> tables = new ArrayList<Table>();

		for (final Dumped.Table t : dumped.getTables()) {

			final TableBuilder table = instantiate(TableBuilder.class).setName(t.getName());
			tables.add(table);

			final Dumped.Index[] dumpedIndexes = t.getIndexes();

			// Indexes are set only when the YAML lists some; otherwise the table bean keeps its
			// default.
			if (dumpedIndexes.length != 0) {

				final Index[] indexes = new Index[dumpedIndexes.length];
				for (int i = 0; i < dumpedIndexes.length; ++i) {

					final Dumped.Index d = dumpedIndexes[i];
					// Only column names and uniqueness are restored, because dumpYAML does not
					// print index names.
					indexes[i] = instantiate(IndexBuilder.class).setColumnNames(d.getColumnNames())
							.setUnique(d.isUnique());
				}

				table.setIndexes(indexes);
			}

			for (final Dumped.Column c : t.getColumns()) {

				final ColumnBuilder column = instantiate(ColumnBuilder.class).setName(c.getName())
						.setNullable(c.isFieldNullable());
				table.addToColumns(column);

				if (!c.isNullPrimaryKeySeq()) {
					column.setPrimaryKeySeq(c.getPrimaryKeySeq());
				}

				final String[] k = c.getImportedKeys();
				if (k.length != 0) {
					column.setImportedKeys(k);
				}

				// The type string is lowercased and matched by prefix. For example, "VARCHAR(32)"
				// becomes Types.VARCHAR with size 32, and "timestamp" becomes Types.TIMESTAMP with
				// size -1.
				final String x = c.getType().toLowerCase(Locale.ENGLISH);

				final int type;
				final String typeName;
				final int size;

				if (x.startsWith("bigint")) {
					type = Types.BIGINT;
					typeName = "BIGINT";
					size = parseSize(x);
				} else if (x.startsWith("tinyint")) {
					type = Types.TINYINT;
					typeName = "TINYINT";
					size = parseSize(x);
				} else if (x.startsWith("smallint")) {
					type = Types.SMALLINT;
					typeName = "SMALLINT";
					size = parseSize(x);
				} else if (x.startsWith("integer")) {
					type = Types.INTEGER;
					typeName = "INTEGER";
					size = parseSize(x);
				} else if (x.startsWith("double")) {
					type = Types.DOUBLE;
					typeName = "DOUBLE";
					size = parseSize(x);
				} else if (x.startsWith("varchar")) {
					type = Types.VARCHAR;
					typeName = "VARCHAR";
					size = parseSize(x);
				} else if (x.startsWith("char")) {
					type = Types.CHAR;
					typeName = "CHAR";
					size = parseSize(x);
				} else if (x.startsWith("timestamp")) {
					type = Types.TIMESTAMP;
					typeName = "TIMESTAMP";
					// Types printed without a size get -1; sizeMatters excludes these types, so
					// the placeholder never takes part in comparisons.
					size = -1;
				} else if (x.startsWith("binary")) {
					type = Types.BINARY;
					typeName = "BINARY";
					size = -1;
				} else if (x.startsWith("bit")) {
					type = Types.BIT;
					typeName = "BIT";
					size = parseSize(x);
				} else if (x.startsWith("boolean")) {
					type = Types.BOOLEAN;
					typeName = "BOOLEAN";
					size = parseSize(x);
				} else if (x.startsWith("blob")) {
					type = Types.BLOB;
					typeName = "BLOB";
					size = -1;
				} else if (x.startsWith("clob")) {
					type = Types.CLOB;
					typeName = "CLOB";
					size = -1;
				} else {
					// Any other prefix throws, including the "null" and "unknown_..." forms that
					// dumpYAML can print.
					throw new NotImplementedException("Cannot parse: type=" + x);
				}

				column.setType(type).setTypeName(typeName).setSize(size);
			}
		}

		return new DbDescribe(url, tablenamePrefix, toArray(tables, Table.class));
	}

	/**
	 * extract size from a compact type declaration. Examples: Size = 5
	 * from "varchar(5)", Size = 8 from "bigint(8)".
	 */
	private static int parseSize(final String x) {

		// substringBetween returns null when there are no parentheses, so a sized type written
		// bare, such as "bigint", makes parseInt throw NumberFormatException; the same happens for
		// a non-numeric size.
		return Integer.parseInt(StringUtils.substringBetween(x, "(", ")"));
	}

	private DbDescribe(@Nullable final String url, @Nullable final String tablenamePrefix, final Table[] tables) {

		this.url = url;
		// Stamped with the current time for every instance, including prefix-renamed copies.
		this.loadedAt = new DateTime();
		this.tablenamePrefix = tablenamePrefix;
		this.tables = Preconditions.checkNotNull(tables, "tables");
	}

	public Table[] getTables() {
		return tables;
	}

	@Override
	public int hashCode() {

		// Tables and columns are summed, so the hash does not depend on their order, as equals,
		// which matches by name, does not.
		int hashCode = 0;

		for (final Table table : tables) {
			hashCode += table.getName().hashCode();

			for (final Column column : table.getColumns()) {
				hashCode += column.getName().hashCode();

				final int type = column.getType();
				hashCode += type;

				// Size is added only when equals would compare it, which keeps equal descriptions
				// at equal hash codes.
				if (sizeMatters(type)) {
					hashCode += column.getSize();
				}
				// A not-null column adds 1 and a nullable one adds nothing.
				hashCode += column.isNullable() ? 0 : 1;
			}
		}

		return hashCode;
	}

	/**
	 * Returns false for the four types that loadYAML gives size -1. Their real size from JDBC
	 * therefore never counts against a YAML snapshot.
	 */
	private static boolean sizeMatters(final int type) {
		switch (type) {
		case Types.BINARY:
		case Types.TIMESTAMP:
		case Types.BLOB:
		case Types.CLOB:
			return false;
		default:
			return true;
		}
	}

	@Override
	public boolean equals(@Nullable final Object o) {
		if (o == null || !(o instanceof DbDescribe)) {
			return false;
		}
		final DbDescribe describe = (DbDescribe) o;

		// Equal table counts, together with every table of this description being found by name in
		// the other, make the two name sets match when names are unique.
		if (describe.tables.length != this.tables.length) {
			return false;
		}

		for (int i = 0; i < this.tables.length; ++i) {

			final Table table0 = this.tables[i];
			final Table table1 = findByName(describe.tables, table0.getName());
			if (table1 == null) {
				return false;
			}

			if (!table0.getName().equals(table1.getName())) {
				return false;
			}

			final Column[] columns0 = table0.getColumns();
			final Column[] columns1 = table1.getColumns();

			// Primary key sequences, imported keys, indexes, type names, url, prefix and load time
			// are never compared; only names, types, sizes and nullability are.
			if (columns0.length != columns1.length) {
				return false;
			}

			for (int k = 0; k < columns0.length; ++k) {
				final Column column0 = columns0[k];
				final Column column1 = findByName(columns1, column0.getName());
				if (column1 == null) {
					return false;
				}

				if (!column0.getName().equals(column1.getName())) {
					return false;
				}

				if (column0.getType() != column1.getType()) {
					return false;
				}

				// Size is checked with the first column's type; because the types are already
				// known to be equal here, this matches either side.
				if (sizeMatters(column0.getType())
						&& column0.getSize() != column1.getSize()) {
					return false;
				}

				if (column0.isNullable() != column1.isNullable()) {
					return false;
				}
			}
		}

		return true;
	}

	@Nullable
	private static Table findByName(final Table[] tables, final String name) {

		checkNotNull(name, "name");
		checkNotNull(tables, "tables");

		for (final Table table : tables) {
			if (name.equals(table.getName())) {
				return table;
			}
		}

		return null;
	}

	@Nullable
	private static Column findByName(final Column[] columns, final String name) {

		checkNotNull(name, "name");
		checkNotNull(columns, "columns");

		for (final Column column : columns) {
			if (name.equals(column.getName())) {
				return column;
			}
		}

		return null;
	}

	/**
	 * Issues one table query, then four metadata queries per table, always in this order: primary
	 * keys, imported keys, columns, indexes. Columns need the first two maps, and index column
	 * arrays are sized from the column count.
	 */
	public static DbDescribe describeTables(final String tablenamePrefix, final Connection cxn) throws SQLException {

		checkNotNull(tablenamePrefix, "tablenamePrefix");
		checkNotNull(cxn, "cxn");

		final List<TableBuilder> tables = new ArrayList<TableBuilder>();

		final DatabaseMetaData metadata = cxn.getMetaData();

		final String url = metadata.getURL();

		final String catalog = cxn.getCatalog();

		{
			// Only entries of type "TABLE" are listed, so views are not included.
			final ResultSet rs = metadata.getTables(catalog, null, null, new String[] { "TABLE" });
			try {
				while (rs.next()) {

					// Names are lowercased and the prefix test ignores case, so "APP_Users" with
					// prefix "app_" is kept under the name "app_users".
					final String tableName = rs.getString("TABLE_NAME").toLowerCase(Locale.ENGLISH);
					if (!tableName.startsWith(tablenamePrefix.toLowerCase(Locale.ENGLISH))) {
						continue;
					}

					tables.add(instantiate(TableBuilder.class).setName(tableName));
				}
			} finally {
				rs.close();
			}

		}

		for (final TableBuilder table : tables) {

			final String tableName = table.getName();

			final Set<String> primaryKeyNames = new HashSet<String>();

			final Map<String, Integer> primaryKeySeqs = new HashMap<String, Integer>();

			{
				// Each result set is closed in finally, so an exception thrown while reading still
				// releases it.
				final ResultSet rspk = metadata.getPrimaryKeys(null, null, tableName);
				try {
					while (rspk.next()) {
						final String pkName = rspk.getString("PK_NAME");
						final String columnName = rspk.getString("COLUMN_NAME").toLowerCase(Locale.ENGLISH);
						final int keySeq = rspk.getInt("KEY_SEQ");

						// The key's name is kept so that the index backing the primary key can be
						// skipped in the index pass below.
						primaryKeyNames.add(pkName);
						// Maps each key column to its 1-based position in the primary key, for
						// example a two-column key of (a, b) gives a→1, b→2.
						primaryKeySeqs.put(columnName, keySeq);
					}
				} finally {
					rspk.close();
				}
			}

			final Map<String, List<String>> importedKeys = new HashMap<String, List<String>>();

			{
				final ResultSet rsfk = metadata.getImportedKeys(null, null, tableName);
				try {
					while (rsfk.next()) {

						final String pkTableName = rsfk.getString("PKTABLE_NAME").toLowerCase(Locale.ENGLISH);
						final String pkColumnName = rsfk.getString("PKCOLUMN_NAME").toLowerCase(Locale.ENGLISH);
						final String fkColumnName = rsfk.getString("FKCOLUMN_NAME").toLowerCase(Locale.ENGLISH);
						final int keySeq = rsfk.getInt("KEY_SEQ");

						// Only single-column foreign keys are handled; a row of a composite key
						// with KEY_SEQ 2 or higher throws.
						if (keySeq != 1) {
							throw new NotImplementedException("keySeq = " + keySeq + ", for FK: " + tableName + "."
									+ fkColumnName + " -> " + pkTableName + "." + pkColumnName);
						}
						List<String> i = importedKeys.get(fkColumnName);
						if (i == null) {
							i = new ArrayList<String>();
							importedKeys.put(fkColumnName, i);
						}
						// Stored as "table.column" under the referencing column, for example
						// user_id → "users.id"; several foreign keys on one column accumulate in
						// its list.
						i.add(pkTableName + "." + pkColumnName);
					}
				} finally {
					rsfk.close();
				}
			}

			{
				// Lists the columns of the whole catalog and filters them here by lowercased table
				// name, so this full listing is read again for every table.
				final ResultSet rst = metadata.getColumns(catalog, null, null, null);
				try {
					while (rst.next()) {

						final String rsTableName = rst.getString("TABLE_NAME").toLowerCase(Locale.ENGLISH);

						if (!rsTableName.equals(tableName)) {
							continue;
						}

						final int ordinalPosition = rst.getInt("ORDINAL_POSITION");
						final String columnName = rst.getString("COLUMN_NAME").toLowerCase(Locale.ENGLISH);
						final int dataType = rst.getInt("DATA_TYPE");
						final String typeName = rst.getString("TYPE_NAME");
						final int columnSize = rst.getInt("COLUMN_SIZE");
						// Only columnNullable counts as nullable; columnNullableUnknown is treated
						// as not null.
						final boolean nullable = rst.getInt("NULLABLE") == DatabaseMetaData.columnNullable;
						final boolean isAutoIncrement = "YES".equals(rst.getString("IS_AUTOINCREMENT"));

						final ColumnBuilder column = instantiate(ColumnBuilder.class).setName(columnName)
								.setTypeName(typeName).setSize(columnSize).setNullable(nullable);

						final Integer primaryKeySeq = primaryKeySeqs.get(columnName);
						if (primaryKeySeq != null) {
							column.setPrimaryKeySeq(primaryKeySeq);
						}

						table.addToColumns(column);

						final int type;
						// A MEDIUMTEXT column reported as LONGVARCHAR is recorded as CLOB, so it
						// matches "clob" from YAML and its size is ignored.
						if (dataType == Types.LONGVARCHAR && "MEDIUMTEXT".equals(typeName)) {
							type = Types.CLOB;
						} else {
							type = dataType;
						}

						column.setType(type);

						final List<String> i = importedKeys.get(columnName);
						if (i != null && !i.isEmpty()) {
							column.setImportedKeys(toArray(i, String.class));
						}
					}
				} finally {
					rst.close();
				}
			}

			final Map<String, IndexBuilder> indexBuilders = new HashMap<String, IndexBuilder>();

			{
				// unique=false asks for all indexes, not just unique ones; rows are grouped below
				// by INDEX_NAME.
				final ResultSet rsi = metadata.getIndexInfo(null, null, tableName, false, false);
				try {
					while (rsi.next()) {

						final boolean nonUnique = rsi.getBoolean("NON_UNIQUE");
						// Unlike table and column names, index column names are kept in the case
						// the driver reports.
						final String columnName = rsi.getString("COLUMN_NAME");
						final int ordinalPosition = rsi.getInt("ORDINAL_POSITION");
						final String indexName = rsi.getString("INDEX_NAME");

						// An index whose name equals a primary key name is skipped; the primary
						// key itself is already described through primaryKeySeq.
						if (primaryKeyNames.contains(indexName)) {
							continue;
						}

						IndexBuilder indexBuilder = indexBuilders.get(indexName);

						if (indexBuilder == null) {
							indexBuilder = instantiate(IndexBuilder.class).setName(indexName).setUnique(!nonUnique);
							indexBuilders.put(indexName, indexBuilder);
							// The array has one slot per table column, and each row fills slot
							// ORDINAL_POSITION - 1. An index on (b, a) in a five-column table
							// becomes [b, a, null, null, null]; dumpYAML stops at the first null.
							indexBuilder.setColumnNames(new String[table.getColumns().length]);

							table.addToIndexes(indexBuilder);
						}

						// Every row of one index must report the same uniqueness as the first row;
						// a mismatch throws.
						if (indexBuilder.isUnique() != !nonUnique) {
							throw new IllegalStateException("Incoherent unique/nonUnique for index: " + indexName
									+ " on table: " + tableName);
						}

						indexBuilder.getColumnNames()[ordinalPosition - 1] = columnName;
					}
				} finally {
					rsi.close();
				}
			}
		}

		return new DbDescribe(url, tablenamePrefix, toArray(tables, Table.class));
	}

	/**
	 * Prints a YAML representation of this DB description to the given
	 * stream.
	 */
	public void dumpYAML(final PrintStream ps) {

		// The header lines are YAML comments, so loadYAML ignores them when reading the output
		// back.
		ps.println("# loadedAt: " + loadedAt);
		if (url != null) {
			ps.println("# url: " + url);
		}
		ps.println();

		if (tablenamePrefix != null) {
			// Written as a top-level key, which loadYAML reads and removes before binding the
			// tables.
			ps.println("tablenamePrefix: " + tablenamePrefix);
		}
		ps.println("tables:");
		for (final Table table : tables) {
			ps.println();
			ps.println("  - name: " + table.getName());
			ps.println("    columns:");
			for (final Column column : table.getColumns()) {
				ps.print("      - { name: " + column.getName());
				ps.print(", type: ");

				final int type = column.getType();
				final String typeName = column.getTypeName();
				final int size = column.getSize();
				final Integer primaryKeySeq = column.getPrimaryKeySeq();

				// Each type is written in the form that loadYAML parses, for example VARCHAR of
				// size 32 as "varchar(32)". Binary, timestamp, blob and clob are written without a
				// size, matching the -1 that loadYAML assigns to them.
				switch (type) {
				case Types.VARCHAR:
					ps.print("varchar(" + size + ")");
					break;
				case Types.CHAR:
					ps.print("char(" + size + ")");
					break;
				case Types.INTEGER:
					ps.print("integer(" + size + ")");
					break;
				case Types.BIGINT:
					ps.print("bigint(" + size + ")");
					break;
				case Types.TIMESTAMP:
					ps.print("timestamp");
					break;
				case Types.DOUBLE:
					ps.print("double(" + size + ")");
					break;
				case Types.TINYINT:
					ps.print("tinyint(" + size + ")");
					break;
				case Types.SMALLINT:
					ps.print("smallint(" + size + ")");
					break;
				case Types.BINARY:
					ps.print("binary");
					break;
				case Types.BLOB:
					ps.print("blob");
					break;
				case Types.BIT:
					ps.print("bit(" + size + ")");
					break;
				case Types.CLOB:
					ps.print("clob");
					break;
				case Types.BOOLEAN:
					ps.print("boolean(" + size + ")");
					break;
				case Types.NULL:
					ps.print("null");
					break;
				default:
					ps.print("unknown_" + type + "_" + typeName + "(" + size + ")");
					break;
				}

				ps.print(", nullable: " + column.isNullable());

				if (primaryKeySeq != null) {
					ps.print(", primaryKeySeq: " + primaryKeySeq);
				}

				final String[] importedKeys = column.getImportedKeys();
				if (importedKeys != null && importedKeys.length != 0) {
					ps.print(", importedKeys: [ " + StringUtils.join(importedKeys, ", ") + " ]");
				}

				ps.println(" }");
			}
			if (table.getIndexes().length != 0) {
				ps.println("    indexes:");
				for (final Index index : table.getIndexes()) {
					ps.print("      - { columnNames: [ ");

					final String[] columnNames = index.getColumnNames();
					for (int i = 0; i < columnNames.length; ++i) {
						final String columnName = columnNames[i];
						// Stops at the first empty slot, which drops the null padding that
						// describeTables leaves in index column arrays.
						if (columnName == null) {
							break;
						}
						if (i > 0) {
							ps.print(", ");
						}
						ps.print(columnName);
					}

					ps.print(" ]");

					ps.println(", unique: " + index.isUnique() + " }");
				}
			}
		}
	}

	/**
	 * Compares two DB descriptions and dump differences, if any.
	 * 
	 * @return the number of differences between those two DB description sets.
	 */
	public static int dumpComparison(final PrintStream ps, final DbDescribe describe0, final DbDescribe describe1) {

		// A new Comparator is used for each call, so its counter starts fresh.
		return new Comparator(ps).dumpComparison(describe0, describe1);
	}

	private static class Comparator {

		private final PrintStream ps;

		public Comparator(final PrintStream ps) {
			this.ps = checkNotNull(ps, "ps");
		}

		/**
		 * Running count for one comparison run; it is reset at the start of each run and returned
		 * at the end.
		 */
		private int differences = 0;

		private void addDifference(final String message) {
			ps.println("> " + message);
			++differences;
		}

		/**
		 * Synchronized so that two runs on the same instance cannot interleave updates to the
		 * shared counter.
		 */
		public synchronized int dumpComparison(final DbDescribe describe0, final DbDescribe describe1) {

			ps.println("Comparison between DB Table sets:");

			differences = 0;

			// Each table of the first description is checked against the second, then the reverse
			// pass below reports tables present only in the second.
			for (int i = 0; i < describe0.tables.length; ++i) {

				final Table table0 = describe0.tables[i];

				final Table table1 = findByName(describe1.tables, table0.getName());

				// Every table of the first description is printed as a heading, whether or not it
				// has differences.
				ps.println("  " + table0.getName());

				if (table1 == null) {
					addDifference("Table1 doesn't exist as table2: " + table0.getName());
				} else {
					final Column[] columns0 = table0.getColumns();
					final Column[] columns1 = table1.getColumns();

					// Unlike equals, this does not stop at the first mismatch: a column can add up
					// to three differences, one each for type, size and nullability.
					for (int k = 0; k < columns0.length; ++k) {

						final Column column0 = columns0[k];
						final Column column1 = findByName(columns1, column0.getName());

						if (column1 == null) {
							addDifference(
									"Column1 doesn't exist in table2: " + table0.getName() + "." + column0.getName());
						} else {

							final int type0 = column0.getType();
							final int type1 = column1.getType();

							if (type0 != type1) {
								addDifference("Column type1 is not the same as in table2: " + table0.getName() + "."
										+ column0.getName() + ": " + type0 + " != " + type1);
							}

							if (DbDescribe.sizeMatters(type0)) {
								final int size0 = column0.getSize();
								final int size1 = column1.getSize();
								if (size0 != size1) {
									addDifference("Column size1 is not the same as in table2: " + table0.getName()
											+ "." + column0.getName() + ": " + size0 + " != " + size1);
								}
							}

							final boolean nullable0 = column0.isNullable();
							final boolean nullable1 = column1.isNullable();
							if (nullable0 != nullable1) {
								addDifference("Column nullable1 is not the same as in table2: " + table0.getName()
										+ "." + column0.getName() + ": " + nullable0 + " != " + nullable1);
							}
						}
					}

					// A second pass over the other table's columns reports those with no match by
					// name in the first.
					for (int k = 0; k < columns1.length; ++k) {

						final Column column1 = columns1[k];
						final Column column0 = findByName(columns0, column1.getName());

						if (column0 == null) {
							addDifference(
									"Column2 doesn't exist in table1: " + table1.getName() + "." + column1.getName());
						}
					}
				}
			}

			for (int i = 0; i < describe1.tables.length; ++i) {

				final Table table1 = describe1.tables[i];

				final Table table0 = findByName(describe0.tables, table1.getName());

				if (table0 == null) {
					addDifference("Table2 doesn't exist as table1: " + table1.getName());
				}
			}

			// For example, one missing table plus one type mismatch prints "There are 2
			// differences" and returns 2.
			switch (differences) {
			case 0:
				ps.println("(No difference found)");
				break;
			case 1:
				ps.println("There is 1 difference");
				break;
			default:
				ps.println("There are " + differences + " differences");
				break;
			}

			return differences;
		}

	}

	// --- beans ---

	@XPath("/tables")
	private interface Dumped {

		/**
		 * Each child node under /tables becomes one table; normalize-space trims and collapses
		 * whitespace in the bound names and types.
		 */
		@XPath("*")
		Table[] getTables();

		interface Table {

			@XPath("normalize-space(name)")
			String getName();

			@XPath("columns")
			Column[] getColumns();

			@XPath("indexes")
			Index[] getIndexes();
		}

		interface Column {

			@XPath("normalize-space(name)")
			String getName();

			@XPath("normalize-space(type)")
			String getType();

			/**
			 * True only when the nullable value is the text 'true'; a missing value gives false.
			 */
			@XPath("nullable = 'true'")
			boolean isFieldNullable();

			@XPath("primaryKeySeq")
			boolean isNullPrimaryKeySeq();

			int getPrimaryKeySeq();

			@XPath("importedKeys")
			String[] getImportedKeys();
		}

		interface Index {

			@XPath("columnNames")
			String[] getColumnNames();

			@XPath("unique")
			boolean isUnique();
		}
	}

	/**
	 * Mutable bean whose setters return the builder for chaining; the finished Table objects kept
	 * in tables are these builder instances.
	 */
	private interface TableBuilder extends Table {

		TableBuilder setName(String name);

		TableBuilder setColumns(Column[] columns);

		TableBuilder addToColumns(Column column);

		TableBuilder setIndexes(Index[] indexes);

		TableBuilder addToIndexes(Index index);
	}

	/**
	 * Column counterpart of TableBuilder; the two loaders fill the same set of fields on it, but
	 * from different sources.
	 */
	private interface ColumnBuilder extends Column {

		public ColumnBuilder setName(String name);

		public ColumnBuilder setType(int type);

		public ColumnBuilder setTypeName(String typeName);

		public ColumnBuilder setSize(int size);

		public ColumnBuilder setNullable(boolean nullable);

		public ColumnBuilder setPrimaryKeySeq(Integer primaryKeySeq);

		public ColumnBuilder setImportedKeys(String[] importedKeys);
	}

	/**
	 * Index counterpart; loadYAML sets only columnNames and unique, while describeTables also sets
	 * the name.
	 */
	private interface IndexBuilder extends Index {

		IndexBuilder setName(String name);

		IndexBuilder setUnique(boolean unique);

		IndexBuilder setColumnNames(String[] columnNames);

		IndexBuilder addToColumnNames(String columnName);
	}
}
