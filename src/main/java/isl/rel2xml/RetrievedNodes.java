/*
 * Keeps the nodes that one configured XPath matched in the output XML, with that entry's file name
 * and attribute name, so each node's attribute value can start another query run.
 */
package isl.rel2xml;

import org.w3c.dom.NodeList;

class RetrievedNodes {

	private String fileName = null;
	private String attrName = null;
	private NodeList nl = null;


	public RetrievedNodes(String fileName, String attrName, NodeList nodeList) {
		this.fileName = fileName;
		this.attrName = attrName;
		this.nl = nodeList;
		
	}

	public String getFileName(){
		return fileName;
	}
	
	public String getAttributeName(){
		return attrName;
	}

	public NodeList getNodeList(){
		return nl;
	}
}
