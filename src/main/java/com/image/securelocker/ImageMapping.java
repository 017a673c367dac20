/*
 * Pairs an original file path with a destination path and keeps the destination's file name.
 */
package com.image.securelocker;

import java.io.File;

public class ImageMapping {

	public String originalFile;
	public String dest;
	public String name;
	
	public ImageMapping(String originalFile, String dest) {
		super();
		this.originalFile = originalFile;
		this.dest = dest;
		this.name = new File(dest).getName();
	}
	
	
}
