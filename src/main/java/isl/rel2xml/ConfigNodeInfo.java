/*
 * Holds one entry of the XPath configuration file: an XPath expression run on the output XML, the
 * attribute whose values become new codes, and the query file those codes fill.
 */
package isl.rel2xml;

class ConfigNodeInfo {

	private String XPathExpression = null;
	private String AttributeName = null;
	private String fileName = null;


	public ConfigNodeInfo(String expr, String attrName, String fname) {
		XPathExpression = expr;
		AttributeName = attrName;
		fileName = fname;
	}
	
	public String getXPathExpression(){
		return XPathExpression;
	}
	
	public String getAttributeName(){
		return AttributeName;
	}

	public String getFileName(){
		return fileName;
	}
}
