/*
 * Stand-in for the JDBC2XML library (com.intsysr), which no package registry serves.
 * Only the members that isl.rel2xml.Export calls, doing their work: each element
 * below the document element that carries an attribute "sql" is replaced by one
 * copy of itself for each row of its query, with one attribute per column; in a
 * nested query {LABEL} stands for the value of column LABEL of the enclosing row.
 */
package com.intsysr;

import java.io.File;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Jdbc2xml {

	private static Pattern LABEL = Pattern.compile("\\{(\\w+)\\}");

	private Connection con;
	private Document doc;

	public Jdbc2xml(String driverClass) throws ClassNotFoundException {
		Class.forName(driverClass);
	}

	public void connect(String url, String user, String pwd) throws SQLException {
		con = DriverManager.getConnection(url, user, pwd);
	}

	public void load(String xmlFile) throws Exception {
		doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(xmlFile));
	}

	public void expand() throws SQLException {
		expand(doc.getDocumentElement(), new HashMap<String, String>());
	}

	private void expand(Element parent, Map<String, String> row) throws SQLException {
		Node child = parent.getFirstChild();
		while (child != null) {
			Node next = child.getNextSibling();
			if (child instanceof Element) {
				Element el = (Element) child;
				if (el.hasAttribute("sql")) {
					String sql = LABEL.matcher(el.getAttribute("sql")).replaceAll(
							m -> Matcher.quoteReplacement(String.valueOf(row.get(m.group(1)))));
					el.removeAttribute("sql");
					Statement st = con.createStatement();
					ResultSet rs = st.executeQuery(sql);
					ResultSetMetaData md = rs.getMetaData();
					while (rs.next()) {
						Element copy = (Element) el.cloneNode(true);
						Map<String, String> values = new HashMap<String, String>();
						for (int i = 1; i <= md.getColumnCount(); i++) {
							String label = md.getColumnLabel(i), value = rs.getString(i);
							values.put(label, value);
							if (value != null)
								copy.setAttribute(label, value);
						}
						parent.insertBefore(copy, el);
						expand(copy, values);
					}
					st.close();
					parent.removeChild(el);
				} else
					expand(el, row);
			}
			child = next;
		}
	}

	public void print(OutputStream out, String encoding, boolean indent) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, encoding);
		t.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
		t.transform(new DOMSource(doc), new StreamResult(out));
		out.flush();
	}

	public void close() throws SQLException {
		if (con != null)
			con.close();
	}
}
