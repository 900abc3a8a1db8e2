/*
 * Exercises Export against the example database, checking the query file it writes, the output
 * files, argument validation and its list query. Each test gets a fresh copy of
 * example/config.properties whose query, output and io directories point into a temporary folder,
 * and passes that copy's path as the last argument to Export.
 */
package isl.rel2xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Export on the example database, with the output folders in a temporary folder.
 */
public class ExportTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Path of the rewritten properties file, which is the only regular file under the temporary
	 * root before Export writes anything.
	 */
	private String config;
	private File queryDir, outputDir;

	@Before
	public void setUp() throws Exception {
		Properties props = new Properties();
		props.load(new FileInputStream("example/config.properties"));
		queryDir = tmp.newFolder("query");
		outputDir = tmp.newFolder("output");
		props.setProperty("XML_Query_Dir", queryDir + "/");
		props.setProperty("XML_OutPut_Dir", outputDir + "/");
		props.setProperty("io_XML_File_Dir", tmp.newFolder("io") + "/");
		config = tmp.newFile("config.properties").getPath();
		props.store(new FileOutputStream(config), null);
	}

	/**
	 * Decodes as UTF-8 so the Greek values in the output can be matched.
	 */
	private String read(File dir, String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
	}

	@Test
	public void exportWritesQueryFileOutputAndAFileForEachCodeFound() throws Exception {
		// Arguments are type, id, language and config file, as the syntax message shows; results
		// go to a subfolder named language plus id, here gr100.
		Export.main(new String[] { "Monument", "100", "gr", config });

		String query = read(new File(queryDir, "gr100"), "Monument_100_with_SQL.xml");
		// The template's XXXX placeholder must be replaced by the id, which gives the WHERE kwd_am
		// = 100 clause.
		assertFalse(query.contains("XXXX"));
		assertTrue(query.contains("WHERE kwd_am = 100\""));
		File out = new File(outputDir, "gr100");
		assertTrue(read(out, "Monument_100.xml").contains("local_kwd=\"GR-100\" onomasia=\"Ναυάγιο Αντικυθήρων\""));
		String[] files = out.list();
		Arrays.sort(files);
		assertArrayEquals(new String[] { "KAEKE_UnderseaClass_101.xml", "KAEKE_UnderseaClass_102.xml",
				"KAE_MMUSL_102.xml", "KAE_MMUSL_200.xml", "Monument_100.xml" }, files);
		// The first four sorted names are the files for the codes found; each must carry a KaeId
		// equal to the digits of its name, e.g. KAE_MMUSL_200.xml must contain KaeId="200".
		for (int i = 0; i < 4; i++)
			assertTrue(files[i], read(out, files[i]).contains("KaeId=\"" + files[i].replaceAll("\\D", "") + "\""));

		// a mapping that fails copies nothing over the last output
		Properties props = new Properties();
		props.load(new FileInputStream(config));
		// A driver class that cannot be loaded makes Export end in an Error, after which
		// Monument_100.xml must still hold GR-100.
		props.setProperty("dbDriver", "org.h2.NoDriver");
		props.store(new FileOutputStream(config), null);
		assertThrows(Error.class, () -> Export.main(new String[] { "Monument", "100", "gr", config }));
		assertTrue(read(out, "Monument_100.xml").contains("local_kwd=\"GR-100\""));
	}

	@Test
	public void mainRejectsWrongLanguageAndArgumentCountWritingNothing() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures stdout as UTF-8 so both messages can be compared exactly; the finally block
		// restores it even if main throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			Export.main(new String[] { "Monument", "100", "de", config });
			Export.main(new String[] { "Monument", "100", "gr" });
		} finally {
			System.setOut(stdout);
		}
		assertEquals("Wrong language. Use one of 'gr', 'en', 'fr'." + System.lineSeparator()
				+ "Syntax: Export <type> <sybId> <lang> <configFile>" + System.lineSeparator(),
				printed.toString("UTF-8"));
		// Only config.properties may exist, so neither rejected call wrote a file.
		assertEquals(1, Files.walk(tmp.getRoot().toPath()).filter(Files::isRegularFile).count());
	}

	@Test
	public void listReturnsTheMonumentsWithTheirComposedCode() throws Exception {
		ResultSet rs = new Export("Monument", "100", "gr", config).list();
		Vector<String> monuments = new Vector<String>();
		while (rs.next())
			monuments.add(rs.getString("kwdikos_EKBMM") + " " + rs.getString("eidos"));
		assertEquals(Arrays.asList("A/GR/GR/100 Ναυάγιο", "A/GR/GR/101 Λιμάνι", "A/GR/GR/102 Ναυάγιο",
				"A/GR/IT/200 Ναυάγιο"), monuments);
	}

	@Test
	public void replaceReusesAQueryFileThatAlreadyExists() throws Exception {
		File dir = new File(queryDir, "gr100");
		dir.mkdir();
		// Seeds gr100 with the template filled in with 200, so output showing IT-200 instead of
		// GR-100 proves Export used the existing query file.
		String original = read(new File("example/initial/gr"), "Monument_with_SQL.xml");
		Files.write(new File(dir, "Monument_100_with_SQL.xml").toPath(), original.replace("XXXX", "200").getBytes("UTF-8"));

		Export.main(new String[] { "Monument", "100", "gr", config });

		assertTrue(read(new File(outputDir, "gr100"), "Monument_100.xml").contains("local_kwd=\"IT-200\""));
	}
}
