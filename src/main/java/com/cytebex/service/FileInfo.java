/*
 * Holds one download record whose fields mirror the fileinfos table columns except _id.
 */
package com.cytebex.service;

public class FileInfo {
	public String courseId;
	public String courseName;
	public String courseType;
	public String credit;
	public int learncount;
	public String thumbUrl;
	public int progress;
	public String fileUrl;
	public String localPath;
	public int state;
}
