/*
 * Tests DbDescribe from both ends: describeTables reading an in-memory H2 database over JDBC, and
 * loadYAML reading YAML text or a file. The read results are checked field by field, then pushed
 * through dumpYAML, dumpComparison, withTablenamePrefix and equals/hashCode. Each database test
 * builds its schema afresh through connect() and closes the connection before its test ends, so no
 * test sees tables left by another. The YAML tests share the APP text, and some derive variants
 * from it by string replacement.
 */
package net.telvito.dbdescribe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.telvito.lang.NotImplementedException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Types;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.yaml.snakeyaml.Yaml;

public class DbDescribeTest {

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Two prefixed tables, where app_b has no indexes key and app_a's type names mix upper and
	 * lower case; blob has no size.
	 */
	private static final String APP = """
			tablenamePrefix: app_
			tables:
			  - name: app_a
			    columns:
			      - { name: id, type: BIGINT(20), nullable: false, primaryKeySeq: 1 }
			      - { name: b_id, type: integer(11), nullable: true, importedKeys: [ app_b.id ] }
			      - { name: data, type: blob, nullable: true }
			    indexes:
			      - { columnNames: [ b_id, id ], unique: false }
			  - name: app_b
			    columns:
			      - { name: id, type: smallint(5), nullable: false }
			""";

	/**
	 * An in-memory database with two tables under the prefix "t_" and one without it; it lasts
	 * until the connection closes.
	 */
	private static Connection connect() throws Exception {

		// DATABASE_TO_LOWER folds unquoted names to lower case, so T_Users is stored as t_users,
		// and the mixed-case names below still meet.
		final Connection cxn = DriverManager.getConnection("jdbc:h2:mem:test;MODE=MySQL;DATABASE_TO_LOWER=TRUE");
		try (Statement st = cxn.createStatement()) {
			st.execute("CREATE TABLE T_Users (id INT PRIMARY KEY, name VARCHAR(50) NOT NULL, email VARCHAR(100),"
					+ " created TIMESTAMP)");
			// The REFERENCES clause gives user_id the single imported key that later tests expect
			// as "t_users.id".
			st.execute("CREATE TABLE t_orders (id BIGINT PRIMARY KEY, user_id INT NOT NULL REFERENCES t_users(id),"
					+ " amount DOUBLE, note CHAR(20))");
			// A two-column unique index, so its column order and uniqueness can be checked.
			st.execute("CREATE UNIQUE INDEX t_orders_user_note ON t_orders (user_id, note)");
			// Has no "t_" prefix, so it must be left out of every description.
			st.execute("CREATE TABLE log (id INT)");
		}
		return cxn;
	}

	private static DbDescribe load(final String yaml) throws Exception {
		return DbDescribe.loadYAML((Object) new Yaml().load(yaml));
	}

	private static String dump(final DbDescribe describe) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		describe.dumpYAML(new PrintStream(out, true, StandardCharsets.UTF_8));
		return out.toString(StandardCharsets.UTF_8);
	}

	@Test
	public void describeTablesReadsTheTablesUnderThePrefix() throws Exception {

		final DbDescribe describe;
		// The connection closes before any assertion, so these checks also show the description
		// holds its data without the database.
		try (Connection cxn = connect()) {
			// The prefix is upper case while the stored names are lower case, yet two tables are
			// expected.
			describe = DbDescribe.describeTables("T_", cxn);
		}

		final Table[] tables = describe.getTables();
		assertEquals(2, tables.length);
		// Name order, not creation order: t_orders comes before t_users.
		assertEquals("t_orders", tables[0].getName());
		assertEquals("t_users", tables[1].getName());

		final Column[] users = tables[1].getColumns();
		assertEquals("id", users[0].getName());
		assertEquals(Types.INTEGER, users[0].getType());
		assertEquals(Integer.valueOf(1), users[0].getPrimaryKeySeq());
		assertFalse(users[1].isNullable());
		assertEquals(Types.VARCHAR, users[1].getType());
		assertEquals(50, users[1].getSize());
		assertTrue(users[2].isNullable());
		assertNull(users[2].getPrimaryKeySeq());
		assertEquals(Types.TIMESTAMP, users[3].getType());

		final Column userId = tables[0].getColumns()[1];
		assertEquals("user_id", userId.getName());
		assertArrayEquals(new String[] { "t_users.id" }, userId.getImportedKeys());

		// H2 names the primary key's index otherwise than the key, so it is listed too, before the
		// two-column index and the one H2 made for the foreign key.
		final Index[] indexes = tables[0].getIndexes();
		assertEquals(3, indexes.length);
		// Index columns read from the database fill four slots, padded with nulls, unlike the
		// exact-length arrays loaded from YAML.
		assertArrayEquals(new String[] { "id", null, null, null }, indexes[0].getColumnNames());
		assertArrayEquals(new String[] { "user_id", "note", null, null }, indexes[1].getColumnNames());
		assertTrue(indexes[1].isUnique());
		assertFalse(indexes[2].isUnique());
	}

	@Test
	public void describeTablesRefusesACompositeForeignKey() throws Exception {

		// Both tables are added to the fresh schema, so t_ref's key spans two columns.
		try (Connection cxn = connect(); Statement st = cxn.createStatement()) {
			st.execute("CREATE TABLE t_pair (a INT, b INT, PRIMARY KEY (a, b))");
			st.execute("CREATE TABLE t_ref (a INT, b INT, FOREIGN KEY (a, b) REFERENCES t_pair (a, b))");
			assertThrows(NotImplementedException.class, () -> DbDescribe.describeTables("t_", cxn));
		}
	}

	@Test
	public void dumpedYamlLoadsBackEqual() throws Exception {

		final DbDescribe describe;
		try (Connection cxn = connect(); Statement st = cxn.createStatement()) {
			// The added BOOLEAN column gives the dump a type beyond those in connect().
			st.execute("ALTER TABLE t_users ADD active BOOLEAN");
			describe = DbDescribe.describeTables("t_", cxn);
		}
		final String yaml = dump(describe);
		assertTrue(yaml.contains("\n      - { name: active, type: boolean(1), nullable: true }\n"));
		// The size written is the one the metadata gives, 32 for an INT, not a display width like
		// APP's 11.
		assertTrue(yaml.contains("\n      - { name: user_id, type: integer(32), nullable: false,"
				+ " importedKeys: [ t_users.id ] }\n"));
		assertTrue(yaml.contains("\n      - { columnNames: [ user_id, note ], unique: true }\n"));

		// TemporaryFolder deletes the file after the test.
		final File file = folder.newFile("describe.yaml");
		Files.writeString(file.toPath(), yaml);
		// Uses the File overload, unlike load(), which passes parsed YAML.
		final DbDescribe loaded = DbDescribe.loadYAML(file);

		assertEquals(describe, loaded);
		assertEquals(describe.hashCode(), loaded.hashCode());
		// Zero differences is the counterpart of equality here.
		assertEquals(0, DbDescribe.dumpComparison(new PrintStream(new ByteArrayOutputStream()), describe, loaded));
		// Primary keys, foreign keys and indexes, which equals leaves out, come back too.
		assertEquals(yaml.replaceAll("# .*\n", ""), dump(loaded).replaceAll("# .*\n", ""));
	}

	@Test
	public void loadYAMLReadsEachField() throws Exception {

		// Type names are matched without regard to case: BIGINT(20) and integer(11) both load.
		final DbDescribe describe = load(APP);
		assertEquals("app_", describe.getTablenamePrefix());

		final Table a = describe.getTables()[0];
		final Column[] columns = a.getColumns();
		assertEquals(Types.BIGINT, columns[0].getType());
		assertEquals(20, columns[0].getSize());
		assertFalse(columns[0].isNullable());
		assertEquals(Integer.valueOf(1), columns[0].getPrimaryKeySeq());
		assertTrue(columns[1].isNullable());
		assertNull(columns[1].getPrimaryKeySeq());
		assertArrayEquals(new String[] { "app_b.id" }, columns[1].getImportedKeys());
		assertEquals(Types.BLOB, columns[2].getType());
		// With no size in parentheses, as for blob, the size is -1.
		assertEquals(-1, columns[2].getSize());

		assertEquals(1, a.getIndexes().length);
		assertArrayEquals(new String[] { "b_id", "id" }, a.getIndexes()[0].getColumnNames());
		assertFalse(a.getIndexes()[0].isUnique());

		final Table b = describe.getTables()[1];
		assertEquals(1, b.getColumns().length);
		assertEquals(Types.SMALLINT, b.getColumns()[0].getType());
		// A table with no indexes key loads an empty array, not null.
		assertEquals(0, b.getIndexes().length);
	}

	@Test
	public void loadYAMLStopsAtAnUnknownType() {

		// replace changes the single "blob", so only column data gets a type that has no JDBC
		// mapping.
		assertThrows(NotImplementedException.class, () -> load(APP.replace("blob", "geometry")));
	}

	@Test
	public void dumpComparisonCountsEachDifference() throws Exception {

		final DbDescribe describe0 = load("""
				tables:
				  - name: t1
				    columns:
				      - { name: n, type: integer(11), nullable: false }
				      - { name: s, type: varchar(10), nullable: true }
				      - { name: t, type: integer(5), nullable: true }
				      - { name: only0, type: integer(1), nullable: true }
				  - name: t2
				    columns:
				      - { name: id, type: integer(11), nullable: false }
				""");
		final DbDescribe describe1 = load("""
				tables:
				  - name: t1
				    columns:
				      - { name: n, type: integer(11), nullable: true }
				      - { name: s, type: varchar(20), nullable: true }
				      - { name: t, type: bigint(5), nullable: true }
				      - { name: only1, type: integer(1), nullable: true }
				  - name: t3
				    columns:
				      - { name: id, type: integer(11), nullable: false }
				""");

		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Seven, one for each difference: t1.n nullable, t1.s size, t1.t type, only0, only1, t2
		// and t3. A column or table missing on one side counts once, with no further checks on it.
		assertEquals(7, DbDescribe.dumpComparison(new PrintStream(out, true, StandardCharsets.UTF_8), describe0,
				describe1));
		final String printed = out.toString(StandardCharsets.UTF_8);
		assertTrue(printed.contains("> Column nullable1 is not the same as in table2: t1.n: false != true"));
		assertTrue(printed.contains("> Column size1 is not the same as in table2: t1.s: 10 != 20"));
		// The types print as java.sql.Types codes: 4 is INTEGER and -5 is BIGINT.
		assertTrue(printed.contains("> Column type1 is not the same as in table2: t1.t: 4 != -5"));
		assertTrue(printed.contains("> Column1 doesn't exist in table2: t1.only0"));
		assertTrue(printed.contains("> Column2 doesn't exist in table1: t1.only1"));
		assertTrue(printed.contains("> Table1 doesn't exist as table2: t2"));
		assertTrue(printed.contains("> Table2 doesn't exist as table1: t3"));
		assertTrue(printed.endsWith("There are 7 differences\n"));
	}

	@Test
	public void withTablenamePrefixSwapsStripsAndAdds() throws Exception {

		final DbDescribe describe = load(APP);
		// Asking for the prefix already set returns the very same object.
		assertSame(describe, describe.withTablenamePrefix("app_"));

		// Swapping replaces the leading "app_" of each table name, so app_a becomes new_a.
		final DbDescribe swapped = describe.withTablenamePrefix("new_");
		assertEquals("new_", swapped.getTablenamePrefix());
		assertEquals("new_a", swapped.getTables()[0].getName());
		assertEquals("new_b", swapped.getTables()[1].getName());
		// Renaming tables leaves the index column names as they were.
		assertTrue(dump(swapped).contains("\n      - { columnNames: [ b_id, id ], unique: false }\n"));

		final DbDescribe stripped = describe.withTablenamePrefix("");
		// An empty prefix is stored as null and strips the old prefix from every name.
		assertNull(stripped.getTablenamePrefix());
		assertEquals("a", stripped.getTables()[0].getName());
		assertSame(stripped, stripped.withTablenamePrefix(null));

		// Adding the prefix back yields a description equal to the original.
		assertEquals(describe, stripped.withTablenamePrefix("app_"));
	}

	@Test
	public void equalsAndHashCodeIgnoreOrder() throws Exception {

		final DbDescribe describe = load(APP);
		// No tablenamePrefix, tables and columns reversed, BIGINT in lower case, and no keys or
		// indexes, yet it must compare equal and hash alike.
		final DbDescribe reordered = load("""
				tables:
				  - name: app_b
				    columns:
				      - { name: id, type: smallint(5), nullable: false }
				  - name: app_a
				    columns:
				      - { name: data, type: blob, nullable: true }
				      - { name: b_id, type: integer(11), nullable: true }
				      - { name: id, type: bigint(20), nullable: false }
				""");
		assertEquals(describe, reordered);
		assertEquals(describe.hashCode(), reordered.hashCode());

		// A change in one column's nullable flag or size is enough to break equality.
		assertNotEquals(describe, load(APP.replace("blob, nullable: true", "blob, nullable: false")));
		assertNotEquals(describe, load(APP.replace("smallint(5)", "smallint(6)")));
	}
}
