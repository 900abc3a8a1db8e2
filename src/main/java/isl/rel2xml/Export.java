package isl.rel2xml;

import com.intsysr.Jdbc2xml;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 
 * Required Parameters: 
 * 1) Name of the initial XML file given without the suffix 
 * 2) Starting Code of the initial XML
 * 3) Language (one of gr, en, fr)
 * 4) File With Configuration Properties
 *    (with lang postfix (e.g. dbUrl_gr, dbUrl_fr) declaring Jdbc database and
 *    the paths where the custom xml query files will be saved)
 * 
 *         Below there is a sample file
 *         ================================= 
 *         # JDBC driver 
 *         dbDriver=com.inet.tds.TdsDriver
 *         # Directories
 *         initial_XMLFiles_Dir=...
 *         XML_Query_Dir=...
 *         XML_OutPut_Dir=...
 *         io_XML_File_Dir=...
 *         # File Containing XPaths
 *         XPATHS_CONFIG=...
 *        
 *         dbUrl_gr=jdbc:datadirect:sequelink://db.example:1433;databaseName=exampledb_gr
 *         dbUrl_en=jdbc:datadirect:sequelink://db.example:1433;databaseName=exampledb_en
 *         dbUrl_fr=jdbc:datadirect:sequelink://db.example:1433;databaseName=exampledb_fr
 *         dbUser=<user>
 *         dbPwd=<password>
 *         ===================================
 * 
 *         File Containing XPaths for extracting nodes from Output XML
 *         =============================================================
 *         <?xml version="1.0" encoding="UTF-8"?>
 *         <XPath>
 *         <Nodes>
 *         <!-- KAEKE -->
 *         <XPathExpression>//Grouper[@grouperName='undersea']</XPathExpression>
 *         <AttributeName>KaeId</AttributeName> 
 *         <FileName>KAEKE_UnderseaClass</FileName> 
 *         </Nodes> 
 *         <Nodes>
 * 			<XPathExpression>//Grouper[@grouperName='underseaClass1'] | //Grouper[@grouperName='underseaClass2']</XPathExpression> 
 *			<AttributeName>KaeId</AttributeName>
 *			<FileName>KAE_MMUSL</FileName>
 *		   </Nodes> 
 *		</XPath>
 * 
 *  The values of the given attribute in the nodes found are used as the
 *  codes for executing the named query files.
 * 
 */

public class Export implements FilenameFilter {

	private String fileName;
	private String sybId;
	private String lang;
	private String outDir;
	private String inputXmlFile;
	private String outputXmlFile;
	
	Vector<ConfigNodeInfo> XPathVec = new Vector<ConfigNodeInfo>();
	Vector<RetrievedNodes> RetrNodesVec = new Vector<RetrievedNodes>();

	/**
	 * split() treats this as a regex, so its dot matches any character; "map_with_SQL.xml" splits
	 * to "map".
	 */
	private static String File_PostFix = "_with_SQL.xml";
	private static String ENCODING = "UTF-8";

	/* Configuration Params */
	private static String initial_XMLFiles_Dir, XML_OutPut_Dir, XML_Query_Dir,
			XPATHS_CONFIG, io_XML_File_Dir;
	private String dbDriver;
	private String dbUrl;
	private String dbUser;
	private String dbPwd;

	public Export(String type, String sybId, String lang, String configFile) {
		fileName = type + File_PostFix;
		this.sybId = sybId;
		this.lang = lang;
		// For lang "gr" and sybId "123", outDir is "gr123" and the input file is io_XML_File_Dir +
		// "input_gr123.xml".
		this.outDir = this.lang + this.sybId;
		// Must run before the paths below, which depend on io_XML_File_Dir from the configuration.
		getConfiguration(configFile, lang);
		this.inputXmlFile = io_XML_File_Dir + "input_" + outDir + ".xml";
		this.outputXmlFile = io_XML_File_Dir + "output_" + outDir + ".xml";
	}

	/**
	 * Leaves the database settings null; only replace() is called on such objects, using the
	 * static directories.
	 */
	public Export(String type, String sybId, String lang) {
		fileName = type + File_PostFix;
		this.sybId = sybId;
		this.lang = lang;
		this.outDir = this.lang + this.sybId;
		this.inputXmlFile = io_XML_File_Dir + "input_" + outDir + ".xml";
		this.outputXmlFile = io_XML_File_Dir + "output_" + outDir + ".xml";
	}

	/**
	 * Retrieve Configuration
	 */
	public void getConfiguration(String fileName, String lang) {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(fileName)) {
			props.load(in);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Error("Cannot read configuration file " + fileName);
		}

		/* Retrieval of Properties given in the configuration file */
		initial_XMLFiles_Dir = props.getProperty("initial_XMLFiles_Dir") + this.lang + "/";
		XML_OutPut_Dir = props.getProperty("XML_OutPut_Dir");
		XML_Query_Dir = props.getProperty("XML_Query_Dir");
		io_XML_File_Dir = props.getProperty("io_XML_File_Dir");
		XPATHS_CONFIG = props.getProperty("XPATHS_CONFIG");
		dbDriver = props.getProperty("dbDriver");
		dbUrl = props.getProperty("dbUrl_" + lang);
		dbUser = props.getProperty("dbUser");
		dbPwd = props.getProperty("dbPwd");
	}

	private String readFile(File file, String enc) {

		try {
			BufferedInputStream in = new BufferedInputStream(
					new FileInputStream(file));
			byte[] arr = new byte[(int) file.length()];
			in.read(arr, 0, arr.length);
			in.close();

			return new String(arr, enc);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			throw new Error("IO Error in readFile");
		}

	}

	/**
	 * Overwrites path as UTF-8; any failure becomes an Error.
	 */
	private void writeFile(String path, String cont) {
		BufferedWriter xmlDoc;
		try {
			xmlDoc = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(path), ENCODING));
			xmlDoc.write(cont);
			xmlDoc.close();
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			throw new Error(ex.getMessage());
		}
	}

	/**
	 * Appends to XPathVec, so a second call duplicates every entry. A missing child element yields
	 * an empty string, not an error.
	 */
	public void getPaths() {
		InputSource xpathFile = new InputSource(XPATHS_CONFIG);

		if (xpathFile != null) {
			System.out.println("Retrieving XPaths from configuration file...");
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			String expression = "/XPath/Nodes";

			try {
				NodeList nodes = (NodeList) xpath.evaluate(expression,
						xpathFile, XPathConstants.NODESET);

				// child elements are found by name, between comments and whitespace
				for (int i = 0; i < nodes.getLength(); i++) {
					ConfigNodeInfo info = new ConfigNodeInfo(
							xpath.evaluate("XPathExpression", nodes.item(i)),
							xpath.evaluate("AttributeName", nodes.item(i)),
							xpath.evaluate("FileName", nodes.item(i))
							);
					XPathVec.addElement(info);
				}
			} catch (XPathExpressionException e) {
				e.printStackTrace();
				throw new Error("Cannot read XPaths from file " + XPATHS_CONFIG);
			}
			System.out.println("XPaths retrieved Successfully!");
		} else
			throw new Error("Cannot read XPaths from file. File not Found");
	}

	public void readXpathVector(){
		for(int i=0; i<XPathVec.size(); i++){
			System.out.println(XPathVec.elementAt(i).getFileName());
			System.out.println(XPathVec.elementAt(i).getAttributeName());
			System.out.println(XPathVec.elementAt(i).getXPathExpression());
		}
	}

	public void readRetrievedNodesVector(){
		for(int i=0; i<RetrNodesVec.size(); i++){
			System.out.println(RetrNodesVec.elementAt(i).getFileName());
			System.out.println(RetrNodesVec.elementAt(i).getNodeList().getLength());
		}
	}


	/**
	 * Builds the query file for one code, e.g. "map_with_SQL.xml" and "42" give
	 * "map_42_with_SQL.xml". An existing file is reused unchanged; otherwise every "XXXX" in the
	 * template becomes the code. The result is always written to inputXmlFile, which
	 * executeMapping() loads. Returns true or throws.
	 */
	public boolean replace(String code) {
		
		System.out.println("\nCreating XML Query File with the new code : "+code);
		File f, fout;
		File initDir = new File(initial_XMLFiles_Dir);
		if (!initDir.isDirectory()) {
			throw new Error("No dir");
		}
		f = new File(initDir, fileName);
		String[] toks = fileName.split(File_PostFix);
		String newFname = toks[0] + "_" + code + File_PostFix;
		fout = new File(XML_Query_Dir + outDir, newFname);
		String cont = "";
		if (fout.exists()) {
			System.out.println("\nFile : " + newFname
					+ " already exists. Continue with the next mapping...\n");
			cont = readFile(fout, ENCODING);
		} else {
			System.out.println("Original file opened to replace code : \""
					+ f.getName() + "\"");
			cont = readFile(f, ENCODING);
			// replaceAll() reads the code as a replacement string, so "$" and "\" in it are
			// special.
			cont = cont.replaceAll("XXXX", code);
			writeFile(XML_Query_Dir + outDir + "/" + newFname, cont);
		}
		writeFile(inputXmlFile, cont);
		System.out.println("Query File \"" + newFname
				+ "\" created successfully in folder " + XML_Query_Dir + outDir);

		return true;
	}

	/**
	 * Accepts names ending in ".xml"; the match is case-sensitive.
	 */
	public boolean accept(File dir, String name) {
		return name.endsWith(".xml");
	}

	/**
	 * Call JDBC2XML jar to execute mapping
	 */
	public int executeMapping() {

		Jdbc2xml j2x = null;

		try {

			// Create Jdbc2xml object and connect to a database
			j2x = new Jdbc2xml(dbDriver);
			j2x.connect(dbUrl, dbUser, dbPwd);
			j2x.load(inputXmlFile);

			// Execute query and expand relations to XML
			j2x.expand();

			// write the XML document to the output file as UTF-8
			FileOutputStream outS=new FileOutputStream(outputXmlFile);
			j2x.print(outS, ENCODING, false);
			outS.close();

		} catch (Exception e) {

			e.printStackTrace();

			return -1;

		} finally {

			if (j2x != null) {
				try {
					j2x.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}

			}
		}

		return 0;
	}

	/**
	 * Reads the output of the last mapping; an expression that fails is skipped and the others
	 * still run.
	 */
	public void retrieveNewCodes() {
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		InputSource inputSource = new InputSource(outputXmlFile);
		NodeList nodes = null;
		for(int i=0; i<XPathVec.size(); i++){
			ConfigNodeInfo tmp=XPathVec.elementAt(i);
			String expression = tmp.getXPathExpression();
			try {
				nodes=(NodeList) xpath.evaluate(expression, inputSource,
						XPathConstants.NODESET);
				RetrNodesVec.add(new RetrievedNodes(tmp.getFileName(), tmp.getAttributeName(), nodes));
			} catch (XPathExpressionException e) {
				e.printStackTrace();
			}
		}

	}


	/**
	 * Copies the output file of Jdbc2Xml to the XML_OutPut_Dir
	 * 
	 * @param filename
	 *            name of the copied file
	 */
	public void copyFile(String filename) {

		// Overwrites the target file. A failure to open either file throws an Error, while a read
		// or write failure is only printed.
		FileInputStream fis = null;
		FileOutputStream fos = null;
		byte[] buf = new byte[1024];
		int i = 0;

		System.out.println("\nCopying file to..." + XML_OutPut_Dir + outDir);

		try {
			fis = new FileInputStream(outputXmlFile);
			fos = new FileOutputStream(XML_OutPut_Dir + outDir + "/"
					+ filename);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new Error(e.getMessage());
		}
		try {
			System.out
					.println("Start Copying file produced by JDBC to XML_OutPut_Dir");
			System.out.println("Now copying file: \"" + filename
					+ "\" at Dir " + XML_OutPut_Dir + outDir);
			while ((i = fis.read(buf)) != -1) {
				fos.write(buf, 0, i);
			}
			fis.close();
			fos.close();
			System.out.println("Copy finished Successfully\n");
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Only one level deep: codes found in these mappings' outputs are not searched again.
	 */
	public void executeAllMappings(){
		for(int i=0; i<RetrNodesVec.size(); i++){
			NodeList tmpList = RetrNodesVec.elementAt(i).getNodeList();
			String type = RetrNodesVec.elementAt(i).getFileName();
			String attrName=RetrNodesVec.elementAt(i).getAttributeName();
			for(int j=0; j<tmpList.getLength(); j++){
				// A node lacking attrName makes getNamedItem() return null, and the loop ends with
				// a NullPointerException.
				String code = tmpList.item(j).getAttributes()
						.getNamedItem(attrName).getNodeValue();
				// rc writes the shared inputXmlFile (same lang and sybId), and executeMapping() on
				// this object then loads it. Each mapping overwrites outputXmlFile, so it is
				// copied before the next code.
				Export rc = new Export(type, sybId, lang);
				boolean replaced = rc.replace(code);
				if (replaced && executeMapping() == 0) {
					String[] toks = type.split(File_PostFix);
					// The config FileName usually lacks the postfix, so "KAEKE_UnderseaClass" and
					// "42" give "KAEKE_UnderseaClass_42.xml".
					String newFname = toks[0] + "_" + code + ".xml";
					copyFile(newFname);
				}
			}
		}		
	}

	/**
	 * List all entities
	 */
	public ResultSet list() {
		ResultSet rs = null;
		String sqlQ = "SELECT " + "eidi_diax_katigorias.suntomeysi_diax_katigorias+'/'+mnimeia_all.kwd_db+'/'+" +
			   		  "kratos.shortcut_kratoys+'/'+convert(char(3), mnimeia_all.kwd_am) " +
			   		  "as kwdikos_EKBMM, mnimeia_all.local_kwd as kwdikos_mnimeioy,"+
					  "mnimeia_all.onomasia as onomasia, eidi_mnimeioy.eidos as eidos, " +
			   		  "kwd_am " +
					  "FROM mnimeia_all, eidi_diax_katigorias, eidi_mnimeioy, kratos " +
					  "WHERE ( mnimeia_all.kwd_db_eidoys = eidi_mnimeioy.kwd_db ) and " +
					  "( mnimeia_all.kwd_eidoys = eidi_mnimeioy.kwd ) and " +
					  "( mnimeia_all.kwd_db_diax_katig = eidi_diax_katigorias.kwd_db ) and " +
					  "( mnimeia_all.kwd_diax_katig = eidi_diax_katigorias.kwd ) and " +
					  "( mnimeia_all.kwd_db_kratoys = kratos.kwd_db ) and " +
					  "( mnimeia_all.kwd_kratoys = kratos.kwd_kratoys ) " +
					  "ORDER BY mnimeia_all.local_kwd asc";

		try {
			Class.forName(dbDriver).newInstance();
			Connection dbCon = DriverManager.getConnection(dbUrl, dbUser, dbPwd);	
			Statement st = dbCon.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);

			rs = st.executeQuery(sqlQ);

		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return rs;

	}


	/**
	 * Order matters: the directories must exist before replace() and copyFile() write into them.
	 * mkdir() creates only the last level. The new codes are read from the first output before
	 * executeAllMappings() overwrites it.
	 */
	public void execute() {
		// Get the directory for Query Files if it doesn't exist and create the
		// directory
		File outputDir = new File(XML_Query_Dir + outDir);
		if (!outputDir.exists()) {
			outputDir.mkdir();
		}

		// Get the directory for Output XMLs if it doesn't exist and create the
		// directory
		outputDir = new File(XML_OutPut_Dir + outDir);
		if (!outputDir.exists()) {
			outputDir.mkdir();
		}

		// Replace sybId in SQL queries and store the resulted
		// file in the query directory
		replace(sybId);

		// fileName ends with File_PostFix
		String[] toks = fileName.split(File_PostFix);
		// For type "map" and sybId "123", this gives "map_123.xml".
		String newFname = toks[0] + "_" + sybId + ".xml";

		// Execute SQL Queries, get the desired result as XML and store it in
		// the output directory
		if (executeMapping() != 0)
			throw new Error("Mapping of " + inputXmlFile + " failed");
		copyFile(newFname);

		// get the XPaths For Finding the new codes from the XPaths file and
		// retrieve them in a vector
		getPaths();

		// Sort Through the results of the query to find the new Codes and store them
		retrieveNewCodes();

		// Execute Mappings for all the new Codes found from the previous step
		executeAllMappings();

	}

	public static void main(String[] args) {

		// 1)Prepare query file for execution by replacing the code
		// and store file in the query directory
		// 2)execute SQL query(ies), get results as XML and store it in
		// directories named after lang and sybId

		if (args.length != 4) {
			System.out
					.println("Syntax: Export <type> <sybId> <lang> <configFile>");
			return;
		}

		// check for the correct lang
		if (!(args[2].equals("gr") || args[2].equals("en") || args[2].equals("fr"))) {
			System.out.println("Wrong language. Use one of 'gr', 'en', 'fr'.");
			return;
		}

		String type = args[0];
		String sybId = args[1];
		String lang = args[2];
		String configFile = args[3];

		long t1 = System.currentTimeMillis();
		Export r = new Export(type, sybId, lang, configFile);
		r.execute();
		long t2 = System.currentTimeMillis();
		System.out.println("Export Exec Time:" + ((t2-t1)/1000.0));

	}
}
