/*
 * Keeps the list of peer node URLs read from a properties resource and sends invalidation requests
 * for a class, with optional arguments, to those nodes over HTTP. The static initializer fills the
 * URL array once, and only when at least two valid URLs are found. The local node's index is found
 * lazily by posting this JVM's id to each node and taking the first one that answers with an empty
 * body. The invalidate overloads all funnel into the three-argument form, which posts to every
 * node except the known local one. main offers the same call from the command line.
 */
package com.normenix.bean;

import com.normenix.util.PropertyLoader;
import com.normenix.util.http.HttpPing;
import com.normenix.util.http.HttpPost;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.net.URL;
import java.rmi.dgc.VMID;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.TreeMap;

public class ReloadableManager {

	/**
	 * Unique to this JVM; an empty reply to a post carrying it is taken to mean the receiving node
	 * is this one.
	 */
	public static final String nodeID = (new VMID()).toString();

	public static final String param_node = "";
	public static final String param_class = "";
	public static final String param_method = "";
	public static final String param_args = "";

	private static URL[] urls = null;
	private static int localNodeIndex = -1;

	static {
		// If the resource is missing, the exception is swallowed and urls stays null, so every
		// network method does nothing.
		try {
			Properties prop = PropertyLoader.getProperties(decryptString(""));
			if (prop!=null) {
				// Copying into a TreeMap orders the values by property key, so a node's index is
				// the same on every JVM reading the same resource.
				Iterator itt = (new TreeMap(prop)).values().iterator();
				ArrayList list = new ArrayList(prop.size());
				while (itt.hasNext()) {
					try {
						String tt = (String)itt.next();
						// Blank values are skipped, and a malformed URL is logged and dropped
						// without stopping the loop.
						if (tt!=null && tt.length()!=0) {
							tt = normalizeUrl(tt);
							list.add(new URL(tt));
						}
					} catch (Exception e) {
						Log.error(e);
					}
				}
				// A single URL is treated as no cluster: urls stays null unless two or more parse.
				if (list.size()>1) urls = (URL[])list.toArray(new URL[0]);
				if (urls!=null && Log.doDebug()) {
					StringBuffer bb = null;
					for (int ii=0; ii<urls.length; ii++) {
						if (bb==null) bb = new StringBuffer();
						bb.append(System.getProperty(decryptString(""))).append(' ').append(' ').append(urls[ii].toString());
					}
					if (bb!=null) Log.info(new StringBuffer(decryptString("")).append(bb.toString()).toString());
				}
			}
		} catch (MissingResourceException e) {
		}
	}

	private static String normalizeUrl(String path) {
		// Appends one of two suffixes, chosen by whether the path already ends in a slash, unless
		// that suffix is already present.
		if (path!=null && !path.endsWith(decryptString(""))) {
			if (path.charAt(path.length()-1)=='/') {
				path = new StringBuffer().append(path).append(decryptString(""))
					.toString();
			} else {
				path = new StringBuffer().append(path).append(decryptString(""))
					.toString();
			}
		}
		return path;
	}

	public static URL[] getNodes() { return urls; }

	public static int getLocalNode() {
		// A result of -1 is not cached as known, so the posts are repeated on each call until some
		// node answers with an empty body.
		if (localNodeIndex<0) localNodeIndex = computeLocalNode();
		return localNodeIndex;
	}

	public static URL getOtherPrimaryNode() {
		if (urls!=null && urls.length>1) {
			int nn = getLocalNode();
			for (int ii=0; ii<urls.length; ii++) {
				// Only nodes listed before the local one are candidates; with local index 2, nodes
				// 0 and 1 are pinged and the first alive is returned.
				if (nn==ii) return null;
				if (HttpPing.isAlive(urls[ii])) return urls[ii];
			}
		}
		return null;
	}

	private static int computeLocalNode() {
		if (urls!=null && urls.length>1) {
			HttpPost pp = new HttpPost();
			// The body carries this JVM's id, so the node that is this JVM can answer with an
			// empty string.
			String nn = new StringBuffer(decryptString("")).append('=').append(nodeID).toString();
			for (int ii=0; ii<urls.length; ii++) {
				try {
					String str = pp.post(urls[ii],nn);
					if (str!=null && str.length()==0) return ii;
				} catch (IOException e) {}
			}
		}
		return -1;
	}

	public static void invalidate(String cls) {
		invalidate(cls,(String[])null);
	}

	public static void invalidate(String cls, String method) {
		invalidate(cls,method!=null?new String[]{method}:null);
	}

	public static void invalidate(String cls, String[] args) {
		invalidate(null,cls,args);
	}

	public static void invalidate(String node, String cls, String[] args) {
		URL[] uu = null;
		// The given node is used only when no node list is configured; with a list, the list wins
		// even when a node is passed.
		if (node==null || (urls!=null && urls.length>0)) uu = urls;
		else try {
			uu = new URL[]{new URL(normalizeUrl(node))};
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns quietly when neither the list nor the given node yields a target.
		if (uu==null || uu.length==0) return;
		StringBuffer pp = new StringBuffer(decryptString("")).append('=').append(nodeID).append('&').append(decryptString("")).append('=').append(cls).append('&').append(decryptString("")).append(decryptString(""));
		// Each argument is appended with the same prefix, so a two-element array adds two prefixed
		// values to the body.
		if (args!=null) for (int ii=0; ii<args.length; ii++) pp.append(decryptString("")).append(args[ii]);
		String tt = pp.toString();
		HttpPost post = new HttpPost();
		for (int ii=0; ii<uu.length; ii++) {
			// While localNodeIndex is still -1, every node gets the request.
			if (ii!=localNodeIndex) {
				try {
					String str = post.post(uu[ii],tt);
					// An empty reply marks that node as local, so later calls skip it.
					if (str!=null && str.length()==0) localNodeIndex = ii;
					// A non-null node means a command-line call, so replies and errors are printed
					// instead of logged.
					if (node!=null) System.out.println(str);
				} catch (IOException e) {
					if (node!=null) e.printStackTrace();
					else Log.error(e);
				}
			}
		}
	}

	public static void main(String[] args) throws Exception {
		if (args!=null && args.length>=2) {
			String[] tt = null;
			// A third argument becomes the single method argument; with more than three arguments
			// none are sent.
			if (args.length==3) tt = new String[]{args[2]};
			invalidate(args[0],args[1],tt);
		} else System.out.println(decryptString(""));
	}

	// XORs every character with a five-value repeating key
	private static String decryptString(String str) {
		char[] ca = str.toCharArray();
		int x1 = ca.length;
		int c1 = 0;
		do {
			// The key is picked by index mod 5, so positions 0, 5 and 10 share one value, and
			// running the result through again gives back the input.
			ca[c1] = (char)(ca[c1]^(c1%5==0?9:(c1%5==1?117:(c1%5==2?73:(c1%5==3?31:97)))));
			c1++;
		} while (c1<x1);
		return new String(ca);
	}

}
