// Stand-in for the framework's HiIPXMLParser: the addresses of an IP list file, one IP element each.
package com.brinofen.protocol.tcp.parser;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

public class HiIPXMLParser {
	public ArrayList<String> parse(URL url) throws Exception {
		ArrayList<String> ips = new ArrayList<String>();
		try (InputStream in = url.openStream()) {
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("IP");
			for (int i = 0; i < nodes.getLength(); i++)
				ips.add(nodes.item(i).getTextContent().trim());
		}
		return ips;
	}
}
