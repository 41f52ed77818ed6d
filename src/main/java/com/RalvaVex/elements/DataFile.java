/*
 * Holds one file or folder entry: name, path, parent path, formatted modification date, size, a
 * folder flag and a back-to-parent flag. Constructors fill it from plain strings, from a local
 * java.io.File, or from a link whose type, size and date come from Utilities and a WebDAV
 * multistatus response. The File and link forms give folders size 0.
 */
package com.RalvaVex.elements;

import android.text.format.DateFormat;

import com.RalvaVex.utils.Utilities;

import java.io.File;

import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.property.DavPropertySet;

public class DataFile {

	String						name;
	String						path;
	String						parentPath;
	String						lastModifyDate;
	long						size;
	boolean						isFolder;
	/**
	 * Marks a row that leads up to the parent instead of a real item; only the four-argument
	 * constructor can set it true.
	 */
	boolean						backToParent;
	
	public DataFile() {
		this.name = "";
		this.path = "";
		this.parentPath = "";
		this.lastModifyDate = "";
		this.size = 0;
		this.isFolder = false;
		this.backToParent = false;
	}
	
	
	public DataFile(String name, String path, String parentPath, String lastModifyDate, 
			long size, boolean isFolder) {
		this.name = name;
		// The trailing slash is cut so "/a/b/" and "/a/b" store the same path; path and parentPath
		// must be non-empty because their last character is read.
		if(path.charAt(path.length() - 1) == '/'){
			path = path.substring(0, path.length()-1);
		}
		this.path = path;	
		// remove last '/'
		if(parentPath.charAt(parentPath.length()-1) == '/') {
			parentPath = parentPath.substring(0, parentPath.length()-1);
		}
		this.parentPath = parentPath;
		this.lastModifyDate = lastModifyDate;
		this.size = size;
		this.isFolder = isFolder;	
		this.backToParent = false;
	}
	
	public DataFile(File file) {
		this.name = file.getName();
		this.path = file.getAbsolutePath();
		// getParentFile returns null for a root, so this constructor needs a file that has a
		// parent.
		this.parentPath = file.getParentFile().getAbsolutePath();
		this.lastModifyDate = 
				android.text.format.DateFormat.format( "yyyy-MM-dd HH:mm:ss", file.lastModified() ).toString();
		this.size = file.length();
		this.isFolder = file.isDirectory();
		if (file.isDirectory())
			this.size = 0;
		this.backToParent = false;
	}
	
	public DataFile(String name, String path, String pPath, boolean backToParent) {
		this.name = name;
		this.path = path;
		this.parentPath = pPath;
		// Back-to-parent rows are always folders; lastModifyDate stays null and size 0.
		this.isFolder = true;
		this.backToParent = backToParent;
	}
	
	public DataFile(String link) {			
		// The link is encoded before its trailing slash is cut; this untrimmed form is used for
		// the size lookup and for matching response hrefs.
		String encodedLink = com.RalvaVex.utils.Utilities.encode(link);		
		this.backToParent = false;	
		if(link.charAt(link.length() - 1) == '/'){
			link = link.substring(0, link.length()-1);
		}
		// For "/dav/music/song.mp3", pos is the last slash, giving name "song.mp3" and parent
		// "/dav/music".
		int pos = link.lastIndexOf("/");
		this.name = link.substring(pos + 1);
		this.path = link;
		this.parentPath = link.substring(0, pos);
		this.isFolder = com.RalvaVex.utils.Utilities.isDirectory(link);
		if (isFolder)
			this.size = 0;
		else
			this.size = com.RalvaVex.utils.Utilities.getFileSize(encodedLink);
		
		//get last modify date
		MultiStatusResponse[] responseList;
		// The trimmed path is encoded again for the property query.
		String url = com.RalvaVex.utils.Utilities.encode(path);		
		responseList = com.RalvaVex.utils.Utilities.findMethodSingle(url);				
		
		// With no response, lastModifyDate stays null.
		if(responseList == null){
			return;
		}
		
		for (int i = 0; i < responseList.length; i++) {
			
			MultiStatusResponse thisResponse = responseList[i];
			
			// Responses with no status are skipped, since properties are fetched by the first
			// status code.
			if(thisResponse.getStatus().length == 0){
				continue;
			}
			
			// The first response supplies a default date, kept when no href matches.
			if(i == 0){
				int code = thisResponse.getStatus()[0].getStatusCode();
				DavPropertySet set = thisResponse.getProperties(code);				
				lastModifyDate = com.RalvaVex.utils.Utilities.getLastModified(set);
			}
			
			// A response whose href equals the encoded link, ignoring case, overrides that default
			// and ends the search.
			if(thisResponse.getHref().equalsIgnoreCase(encodedLink)){				
				int code = thisResponse.getStatus()[0].getStatusCode();
				DavPropertySet set = thisResponse.getProperties(code);
								
				lastModifyDate = com.RalvaVex.utils.Utilities.getLastModified(set);
				
				return;
			}
		}
	}


	@Override
	public String toString() {
		// The text leaves out size and backToParent.
		return "dataFile [name=" + name + ", path=" + path + ", parentPath=" + parentPath
				+ ", lastModifyDate=" + lastModifyDate + ", isFolder=" + isFolder
				+ "]";
	}



	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getPath() {
		return path;
	}


	public void setPath(String path) {
		this.path = path;
	}


	public String getParentPath() {
		return parentPath;
	}


	public void setParentPath(String parentPath) {
		this.parentPath = parentPath;
	}


	public String getLastModifyDate() {
		return lastModifyDate;
	}


	public void setLastModifyDate(String lastModifyDate) {
		this.lastModifyDate = lastModifyDate;
	}


	public boolean isFolder() {
		return isFolder;
	}


	public void setFolder(boolean isFolder) {
		this.isFolder = isFolder;
	}


	public long getSize() {
		return size;
	}


	public void setSize(long size) {
		this.size = size;
	}


	public boolean isBackToParent() {
		return backToParent;
	}


	public void setBackToParent(boolean backToParent) {
		this.backToParent = backToParent;
	}

	
}
